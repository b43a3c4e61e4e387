package com.brividex;

import static com.brividex.Harness.*;

import java.util.function.BooleanSupplier;

import javax.swing.JMenuItem;

import org.junit.AfterClass;

// Test classes that drive the program connected to a device stand-in of their own on /dev/ttyUSB9.
abstract class DeviceTest {
    /**
     * Set by connectToDevice; stopDevice closes it after every test class.
     */
    static StandIn device;
    static app mainApp;

    static void connectToDevice(String... settings) throws Exception {
        device = new StandIn("/dev/ttyUSB9", settings);
        mainApp = start();
        StandIn.connect(mainApp);
    }

    @AfterClass
    public static void stopDevice() {
        device.close();
    }

    // disconnects, runs whileDisconnected, opens the stand-in's port and waits until the settings it reports are shown
    static void reconnect(StandIn standIn, Runnable whileDisconnected, BooleanSupplier settingsShown) throws Exception {
        // Starts from the connected state; the click disconnects, and a connected program is not
        // waited for.
        edt(() -> mainApp.reconnectButton.doClick());
        waitFor("disconnected", () -> !mainApp.statusBar.isConnected(), 5000);
        edt(whileDisconnected);
        JMenuItem port = menuItem(mainApp, "Port", standIn.portName);
        edt(() -> port.doClick());
        waitFor("settings read again", settingsShown, 10000);
    }

    // one Intel-HEX data record
    static String hexRecord(int address, int[] bytes) {
        // %04X fits addresses up to 0xFFFF only; a larger address prints five digits and breaks
        // the record.
        StringBuilder line = new StringBuilder(String.format(":%02X%04X00", bytes.length, address));
        // The sum covers the count, both address bytes, record type 00 and every data byte.
        int sum = bytes.length + (address >> 8) + (address & 0xFF);
        for (int b : bytes) {
            line.append(String.format("%02X", b));
            sum += b;
        }
        // Two's complement of the low byte makes all record bytes add to zero mod 256, e.g. one
        // byte 01 at address 0 gives ":0100000001FE".
        return line.append(String.format("%02X", -sum & 0xFF)).toString();
    }
}
