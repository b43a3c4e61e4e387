/*
 * Starts the device process on a pseudo-terminal named portName with a fresh state directory and
 * optional KEY=value settings. It waits up to 5 s for the port to appear and destroys the process
 * on close. connect() presses Reconnect and waits for the link and for the device info.
 */
package com.brividex;

import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// The device stand-in (stubs/device/run.sh) on a pseudo-terminal that the program lists as portName.
final class StandIn implements AutoCloseable {
    final String portName;
    final File stateDir;
    private final Process process;

    StandIn(String portName, String... settings) throws Exception {
        this.portName = portName;
        stateDir = Files.createTempDirectory("tapo-device").toFile();
        // Arguments are the port, then the state directory, then the settings in the order given.
        List<String> command = new ArrayList<>(Arrays.asList("stubs/device/run.sh", portName, stateDir.getPath()));
        command.addAll(Arrays.asList(settings));
        process = new ProcessBuilder(command).inheritIO().start();
        long end = System.currentTimeMillis() + 5000;
        while (!new File(portName).exists()) {
            if (System.currentTimeMillis() > end) {
                fail("the device stand-in made no port");
            }
            Thread.sleep(50);
        }
    }

    // the program's Reconnect button: the search tries every port until the stand-in answers
    static void connect(app mainApp) throws Exception {
        Harness.click(mainApp.reconnectButton);
        // Allows 30 s for the search across every listed port, then 5 s more until the EEPROM read
        // item is enabled.
        Harness.waitFor("connection to the device", () -> mainApp.statusBar.isConnected(), 30000);
        Harness.waitFor("device info", () -> mainApp.readEepromItem.isEnabled(), 5000);
    }

    @Override
    public void close() {
        process.destroy();
    }
}
