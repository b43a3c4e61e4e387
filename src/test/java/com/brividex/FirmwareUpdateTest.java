/*
 * Flashes generated Intel-HEX files through the device's bootloader from Device > Update. The
 * tests check success, a bad record, an abort and an update chosen while disconnected. startUpdate
 * answers the confirmation and the one or two file choosers in the order the program opens them.
 * waitForIndicator reads the status bar's private state by reflection. All tests share the
 * connection made once before them.
 */
package com.brividex;

import static com.brividex.Harness.*;
import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

// Device > Update: a .hex file flashed through the stand-in's bootloader.
public class FirmwareUpdateTest extends DeviceTest {
    static File dir;

    @BeforeClass
    public static void connect() throws Exception {
        connectToDevice();
        dir = Files.createTempDirectory("tapo-hex").toFile();
    }

    /**
     * Runs after every test, including one that failed midway, so each next test starts only after
     * sendStart has gone to the device.
     */
    @After
    public void backToApplication() throws Exception {
        edt(() -> mainApp.serialLink.sendStart());
    }

    // an Intel-HEX file of data records, one of them (badLine) bad, or none (-1), and its end record
    static File hexFile(String name, int lines, int badLine) throws Exception {
        List<String> text = new ArrayList<>();
        for (int i = 0; i < lines; i++) {
            int[] bytes = new int[16];
            for (int b = 0; b < 16; b++) {
                // Data byte b of record i is (i + b) & 0xFF, so record 3 holds 3 to 18 at address
                // 48.
                bytes[b] = (i + b) & 0xFF;
            }
            // The first 9 characters are the colon, byte count, address and record type, so
            // characters 9 and 10 are the first data byte, which is i. For i = 4, 04 becomes FF
            // while the checksum stays the one made for 04.
            String record = hexRecord(i * 16, bytes);
            // the bad line has its first data byte changed after the checksum was made
            text.add(i == badLine ? record.substring(0, 9) + "FF" + record.substring(11) : record);
        }
        text.add(":00000001FF");
        File file = new File(dir, name);
        Files.write(file.toPath(), text);
        return file;
    }

    static void startUpdate(boolean saveAndDefaults, File hex) throws Exception {
        click(menuItem(mainApp, "Device", "Update"));
        JOptionPane question = optionPane("Update the device firmware?");
        // The checkbox in the confirmation chooses whether settings are saved first. With it
        // ticked, a save chooser opens before the hex chooser, which is why before-update is
        // chosen first.
        edt(() -> find(question, JCheckBox.class, c -> true).setSelected(saveAndDefaults));
        answer(question, "Yes");
        if (saveAndDefaults) {
            chooseFile(new File(dir, "before-update"));
        }
        chooseFile(hex);
    }

    static void waitForIndicator(ConnectionState expected, long millis) throws Exception {
        Field state = ConnectionIndicator.class.getDeclaredField("currentState");
        // currentState is private, so it is opened by reflection. An access error reads as no
        // match, and the wait goes on until its timeout.
        state.setAccessible(true);
        waitFor("indicator showing " + expected, () -> {
            try {
                return state.get(mainApp.statusBar) == expected;
            } catch (IllegalAccessException e) {
                return false;
            }
        }, millis);
    }

    @Test
    public void updateFlashesTheFileAndSendsDefaultsAgain() throws Exception {
        DeviceState status = mainApp.deviceStatusPanel.status;
        waitFor("application", () -> status.outputMode != 0, 5000);
        // Output is switched OFF before the update so that a later AUTO shows the defaults were
        // sent again.
        edt(() -> mainApp.settingsPanel.emulOnOffButton.doClick());
        waitFor("output OFF", () -> status.outputMode == OutputMode.OFF, 3000);
        File hex = hexFile("TAPO_2051.hex", 40, -1);
        startUpdate(true, hex);
        waitForIndicator(ConnectionState.DevConBootloader, 15000);
        answer(optionPane("The firmware was updated."), JOptionPane.OK_OPTION);
        // The device keeps what it was sent in flash.hex in its state folder, so equal lines mean
        // every record and the end record arrived unchanged.
        assertEquals(Files.readAllLines(hex.toPath()), Files.readAllLines(new File(device.stateDir, "flash.hex").toPath()));
        assertTrue(new File(dir, "before-update.tds").exists());
        waitFor("defaults sent again after the erase", () -> status.outputMode == OutputMode.AUTO, 5000);
        waitForIndicator(ConnectionState.DevConApplication, 5000);
    }

    @Test
    public void badLineEndsInFailureAfterRetries() throws Exception {
        startUpdate(false, hexFile("bad.hex", 10, 4));
        answer(optionPane("The firmware update failed."), JOptionPane.OK_OPTION);
        waitFor("updater ended", () -> !mainApp.firmwareUpdater.isAlive(), 5000);
        assertFalse(mainApp.firmwareUpdater.finished);
    }

    @Test
    public void abortStopsTheUpdate() throws Exception {
        // flash.hex is deleted first so that its absence afterwards comes from this aborted run
        // alone.
        new File(device.stateDir, "flash.hex").delete();
        // 4000 records keep the writing going long enough for the progress bar to move and for
        // Abort to be clicked.
        startUpdate(false, hexFile("long.hex", 4000, -1));
        showing("writing under way", JProgressBar.class, p -> p.getValue() > 0, 20000);
        JButton abort = showing("abort button", JButton.class, b -> b.getText().equals("Abort"), 5000);
        edt(() -> abort.doClick());
        waitFor("updater ended", () -> !mainApp.firmwareUpdater.isAlive() && !abort.isShowing(), 5000);
        assertFalse(new File(device.stateDir, "flash.hex").exists());
    }

    @Test
    public void fileThatCannotBeOpenedFailsAndAChoiceWhileDisconnectedStartsNothing() throws Exception {
        startUpdate(false, new File(dir, "missing.hex"));
        answer(optionPane("The firmware update failed."), JOptionPane.OK_OPTION);
        waitFor("updater ended", () -> !mainApp.firmwareUpdater.isAlive(), 5000);
        edt(() -> mainApp.reconnectButton.doClick());
        waitFor("disconnected", () -> !mainApp.statusBar.isConnected(), 5000);
        // While disconnected, the confirmation and the chooser still appear, but no updater is
        // kept.
        startUpdate(false, hexFile("later.hex", 2, -1));
        waitFor("no updater kept", () -> mainApp.firmwareUpdater == null, 5000);
        JMenuItem port = menuItem(mainApp, "Port", device.portName);
        edt(() -> port.doClick());
        waitFor("connected again", () -> mainApp.statusBar.isConnected(), 10000);
        click(menuItem(mainApp, "Device", "Update"));
        answer(optionPane("Update the device firmware?"), "Yes");
        // Once reconnected, a new Update opens its chooser again, and it is cancelled so nothing
        // is flashed.
        JFileChooser chooser = showing("file chooser of the next update", JFileChooser.class, c -> true, 10000);
        edt(() -> chooser.cancelSelection());
    }
}
