package com.brividex;

import static org.junit.Assert.fail;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;

// The update server stand-in (stubs/update-server) on port 80, serving the releases in its own folder.
final class UpdateServerStandIn implements AutoCloseable {
    final File releases;
    private final Process process;

    UpdateServerStandIn() throws Exception {
        releases = Files.createTempDirectory("tapo-releases").toFile();
        process = new ProcessBuilder("java", "stubs/update-server/UpdateServer.java", releases.getPath()).inheritIO().start();
        // Running a .java file compiles it first, so this wait is longer than the pty waits.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Any successful connection counts, even to another program already listening on port
            // 80. The socket is closed at once.
            try (Socket s = new Socket("127.0.0.1", 80)) {
                return;
            } catch (Exception e) {
                if (System.currentTimeMillis() > end) {
                    fail("the update server stand-in does not listen");
                }
                Thread.sleep(100);
            }
        }
    }

    @Override
    public void close() {
        process.destroy();
    }
}
