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
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// Device > Update: a .hex file flashed through the stand-in's bootloader.
public class FirmwareUpdateTest {
    static StandIn device;
    static app mainApp;
    static File dir;

    @BeforeClass
    public static void connectToDevice() throws Exception {
        device = new StandIn("/dev/ttyUSB9");
        mainApp = start();
        StandIn.connect(mainApp);
        dir = Files.createTempDirectory("tapo-hex").toFile();
    }

    @AfterClass
    public static void stop() {
        device.close();
    }

    @After
    public void backToApplication() throws Exception {
        edt(() -> mainApp.serialLink.sendStart());
    }

    // an Intel-HEX file of data records with one bad checksum at badLine (or none), and its end record
    static File hexFile(String name, int lines, int badLine) throws Exception {
        List<String> text = new ArrayList<>();
        for (int i = 0; i < lines; i++) {
            StringBuilder line = new StringBuilder(String.format(":10%04X00", i * 16));
            int sum = 16 + ((i * 16) >> 8) + ((i * 16) & 0xFF);
            for (int b = 0; b < 16; b++) {
                line.append(String.format("%02X", (i + b) & 0xFF));
                sum += (i + b) & 0xFF;
            }
            text.add(line.append(String.format("%02X", (-sum + (i == badLine ? 1 : 0)) & 0xFF)).toString());
        }
        text.add(":00000001FF");
        File file = new File(dir, name);
        Files.write(file.toPath(), text);
        return file;
    }

    static void startUpdate(boolean saveAndDefaults, File hex) throws Exception {
        click(menuItem(mainApp, "Device", "Update"));
        JOptionPane question = optionPane("Update the device firmware?");
        edt(() -> find(question, JCheckBox.class, c -> true).setSelected(saveAndDefaults));
        answer(question, "Yes");
        if (saveAndDefaults) {
            chooseFile(new File(dir, "before-update"));
        }
        chooseFile(hex);
    }

    static void waitForIndicator(ConnectionState expected, long millis) throws Exception {
        Field state = ConnectionIndicator.class.getDeclaredField("currentState");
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
        AngleState status = mainApp.deviceStatusPanel.status;
        waitFor("application", () -> status.outputMode != 0, 5000);
        edt(() -> mainApp.settingsPanel.emulOnOffButton.doClick());
        waitFor("output OFF", () -> status.outputMode == OutputMode.OFF, 3000);
        File hex = hexFile("TAPO_2051.hex", 40, -1);
        startUpdate(true, hex);
        waitForIndicator(ConnectionState.DevConBootloader, 15000);
        answer(optionPane("The firmware was updated."), JOptionPane.OK_OPTION);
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
        new File(device.stateDir, "flash.hex").delete();
        startUpdate(false, hexFile("long.hex", 4000, -1));
        showing("writing under way", JProgressBar.class, p -> p.getValue() > 0, 20000);
        JButton abort = showing("abort button", JButton.class, b -> b.getText().equals("Abort"), 5000);
        edt(() -> abort.doClick());
        waitFor("updater ended", () -> !mainApp.firmwareUpdater.isAlive() && !abort.isShowing(), 5000);
        assertFalse(new File(device.stateDir, "flash.hex").exists());
    }
}
