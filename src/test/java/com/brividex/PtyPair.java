/*
 * Runs socat to join two raw pseudo-terminals: one is linked at portName for the program, the
 * other at a temporary path that a daemon thread reads line by line. Frames other than STA=GET go
 * into a queue that next() takes from in order and clear() empties. close() ends socat.
 */
package com.brividex;

import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

// A socat pseudo-terminal pair: the program opens the serial link (portName), the test reads
// the frames that reach the other end.
final class PtyPair implements AutoCloseable {
    final String portName;
    private final Process socat;
    private final BlockingQueue<String> frames = new LinkedBlockingQueue<>();

    PtyPair(String portName) throws Exception {
        this.portName = portName;
        // The temp file only reserves a unique name; it is deleted so socat can make its link
        // there.
        File other = File.createTempFile("tapo-pty", "");
        other.delete();
        // inheritIO lets socat's own errors show in the test output.
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + portName, "pty,raw,echo=0,link=" + other)
                .inheritIO().start();
        long end = System.currentTimeMillis() + 5000;
        // Both links must exist before the reader opens the other end, waiting at most 5 s.
        while (!(new File(portName).exists() && other.exists())) {
            if (System.currentTimeMillis() > end) {
                fail("socat made no pty pair");
            }
            Thread.sleep(50);
        }
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(other), StandardCharsets.US_ASCII))) {
                String line;
                while ((line = in.readLine()) != null) {
                    // Status polls are dropped so tests see only the frames their actions send.
                    if (!line.equals("STA=GET")) {
                        frames.add(line);
                    }
                }
            } catch (Exception e) {
                // the pair is closed
            }
        });
        // Daemon, so a reader blocked on the pty never keeps the test JVM alive.
        reader.setDaemon(true);
        reader.start();
    }

    // the next frame (status polls left out), failing when none comes in time
    String next() throws Exception {
        // Waits at most 5 s for each frame.
        String frame = frames.poll(5, TimeUnit.SECONDS);
        if (frame == null) {
            fail("no frame reached the device side");
        }
        return frame;
    }

    void clear() {
        frames.clear();
    }

    @Override
    public void close() {
        socat.destroy();
    }
}
