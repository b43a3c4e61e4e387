/*
 * Runs jobs that change the device's state over one shared connection: crank and cam scans, a map
 * sent and read back, a settings file loaded while connected, start-stop and restoring defaults.
 * Several tests reset controls locally and then reconnect, so any value that returns can only have
 * come from the device's INFO reply.
 */
package com.brividex;

import static com.brividex.Harness.*;
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;

import org.junit.BeforeClass;
import org.junit.Test;

// Jobs that change the device stand-in: scans, maps read back, loading settings while connected, defaults.
public class DeviceJobsTest extends DeviceTest {

    @BeforeClass
    public static void connect() throws Exception {
        connectToDevice();
    }

    @SuppressWarnings("unchecked")
    @Test
    public void crankAndCamScansGiveTeethMessagesAndDrawings() throws Exception {
        EngineSettingsPanel s = mainApp.settingsPanel;
        // Takes the first JComboBox found in the crank panel as the scan RPM selector.
        JComboBox<Integer> rpmCombo = edt(() -> find(s.crankPanel, JComboBox.class, c -> true));
        edt(() -> rpmCombo.setSelectedItem(700));
        edt(() -> s.startCrankScanButton.doClick());
        // The button is disabled at once on the click, before any reply arrives.
        assertFalse(s.startCrankScanButton.isEnabled());
        // Waits for the active look, which follows the SCAN flag in the STA replies.
        waitFor("scan shown as active", () -> Color.RED.equals(s.startCrankScanButton.getBackground()), 3000);
        JOptionPane ok = optionPane("Crank scan finished, teeth: 58");
        answer(ok, JOptionPane.OK_OPTION);
        // The 58 teeth also sized the crank pattern table checked below.
        assertEquals(58, s.crankTooth);
        assertTrue(s.startCrankScanButton.isEnabled());
        assertEquals(10, edt(() -> s.toothAdaptCombo.getSelectedItem()));
        assertEquals(58, CrankPatternPanel.crankPattern.rowCount);
        edt(() -> mainApp.tabs.setSelectedComponent(mainApp.signalWavePanel));
        // Painting into an off-screen image lets the test read a pixel without depending on the
        // screen.
        BufferedImage drawn = edt(() -> {
            BufferedImage image = new BufferedImage(mainApp.signalWavePanel.getWidth(), mainApp.signalWavePanel.getHeight(), BufferedImage.TYPE_INT_RGB);
            mainApp.signalWavePanel.paint(image.getGraphics());
            return image;
        });
        assertEquals("first band drawn at the panel's top left", Color.BLACK.getRGB(), drawn.getRGB(20, 17));
        // A null background also counts as no longer active.
        waitFor("scan no longer active", () -> s.startCrankScanButton.getBackground() == null
                || !Color.RED.equals(s.startCrankScanButton.getBackground()), 3000);

        // Each cam is enabled before its scan is started.
        edt(() -> s.cam1UseBox.doClick());
        edt(() -> s.cam1ScanButton.doClick());
        answer(optionPane("CAM1 scan finished."), JOptionPane.OK_OPTION);
        assertEquals(4, s.cam1Tooth);
        edt(() -> s.cam2UseBox.doClick());
        click(s.cam2ScanButton);
        answer(optionPane("CAM2 scan failed."), JOptionPane.OK_OPTION);
        // A failed scan leaves the tooth count at 0.
        assertEquals(0, s.cam2Tooth);
        edt(() -> s.readCrankButton.doClick());
        // Reading the crank pattern yields a PAT frame with MSG 0, which is kept in lastCmd1Json.
        waitFor("crank pattern read", () -> mainApp.messageParser.lastCmd1Json.contains("\"MSG\":0"), 3000);
    }

    @Test
    public void negativeAnglesAreSentAndReadBackFromTheDevice() throws Exception {
        MapGraphPanel map = mainApp.mapTables;
        // Resetting first makes the test start from the panel's default map, whatever earlier
        // tests changed.
        edt(() -> map.resetButton.doClick());
        edt(() -> mainApp.tabs.setSelectedComponent(mainApp.mapPanel));
        // The checkbox is shown only when INFO reported NEG=1.
        assertTrue(edt(() -> map.negAngleCheckBox.isVisible()));
        edt(() -> map.negAngleCheckBox.setSelected(true));
        KeyEvent down = new KeyEvent(map, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_DOWN, KeyEvent.CHAR_UNDEFINED);
        // Two DOWN presses followed by send put the first point at -20 on the device.
        edt(() -> map.keyPressed(down));
        edt(() -> map.keyPressed(down));
        edt(() -> map.sendButton.doClick());
        edt(() -> map.negAngleCheckBox.setSelected(false));
        // One UP press after sending changes only the panel's copy, to -10.
        edt(() -> map.keyPressed(new KeyEvent(map, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_UP, KeyEvent.CHAR_UNDEFINED)));
        assertEquals(-10.0, map.ignitionPoints.get(0).level, 0);
        edt(() -> map.readButton.doClick());
        // Reading back restores -20, which proves the map came from the device, and the checkbox
        // turns on again for the negative value.
        waitFor("map read back", () -> map.ignitionPoints.get(0).level == -20.0, 3000);
        assertEquals(2, map.ignitionPoints.size());
        assertTrue(edt(() -> map.negAngleCheckBox.isSelected()));
    }

    @Test
    public void loadWhileConnectedSendsEverySetting() throws Exception {
        File file = new File(Files.createTempDirectory("tapo-load").toFile(), "car.tds");
        // Settings are written in the file's KEY=VALUE form, with the user text hex-encoded by
        // DevInfoPanel.encodeHex.
        Files.write(file.toPath(), Arrays.asList("FixedAngle=9", "MoveSelect=0", "GasSwitchDelay=2.5", "GasSignal=LOW",
                "AdaptationSpeed=3.0", "AdaptationTooth=25", "HallVoltage=4", "UseMap=false", "TpsMin=100", "TpsMax=600",
                "UserInfo=" + DevInfoPanel.encodeHex("Loaded"),
                "RPM_MAP={\"POI\":3,\"AR\":\"[[500,2],[3000,10],[8000,4]]\"}"));
        click(menuItem(mainApp, "Device", "Load"));
        chooseFile(file);
        answer(optionPane("Settings sent to the device."), JOptionPane.OK_OPTION);
        DeviceState status = mainApp.deviceStatusPanel.status;
        // MoveSelect=0 corresponds to OFF, reported as MODE 1, and UseMap=false clears useMap.
        waitFor("output OFF reported", () -> status.outputMode == OutputMode.OFF && !status.useMap, 3000);
        // FixedAngle=9 comes back as REQ 900, which is 9.0 degrees.
        assertEquals(9.0f, status.requiredAngle, 0);
        // Saving the current settings must echo the loaded values.
        Properties props = saveSettings(mainApp, new File(file.getParent(), "saved"));
        assertEquals("0", props.getProperty("MoveSelect"));
        assertEquals("100", props.getProperty("TpsMin"));
        assertEquals("600", props.getProperty("TpsMax"));

        EngineSettingsPanel s = mainApp.settingsPanel;
        // The first lambda resets controls before reconnecting and the second waits for the info
        // text from the device, so the checks below read values the device reported.
        reconnect(device, () -> {
            s.gasDelayCombo.setSelectedItem(0.0f);
            s.hall5vRadio.setSelected(true);
            mainApp.deviceInfoPanel.setInfoText("");
        }, () -> "Loaded".equals(mainApp.deviceInfoPanel.infoTextArea.getText()));
        assertEquals(2.5f, edt(() -> s.gasDelayCombo.getSelectedItem()));
        assertEquals(25, edt(() -> s.toothAdaptCombo.getSelectedItem()));
        assertTrue(edt(() -> s.hall4vRadio.isSelected() && s.gasLowRadio.isSelected()));
        // TpsMin of 100 device units is 100 / 1000 * 5.7 = 0.57 V.
        assertEquals(100 / 1000.0f * 5.7f, s.tpsMinVolt, 0.001);
    }

    @Test
    public void startStopReachesTheDeviceWhateverItReportedBefore() throws Exception {
        EngineSettingsPanel s = mainApp.settingsPanel;
        assertFalse(edt(() -> s.startStopBox.isSelected()));
        edt(() -> s.startStopBox.doClick());
        // The pause gives the setting time to reach the device before the connection is dropped.
        Thread.sleep(1000);
        // Clearing the box locally first means only the device's reply can tick it again.
        reconnect(device, () -> s.startStopBox.setSelected(false), () -> s.startStopBox.isSelected());
        // 15 is the slider value the device reports back after the first enable.
        assertEquals(15, s.rpmSlider.getValue());
        edt(() -> s.rpmSlider.setValue(20));
        Thread.sleep(1000);
        reconnect(device, () -> s.startStopBox.setSelected(false), () -> s.startStopBox.isSelected());
        assertEquals(20, s.rpmSlider.getValue());
    }

    @Test
    public void defaultsAreRestored() throws Exception {
        EngineSettingsPanel s = mainApp.settingsPanel;
        edt(() -> s.gasLowRadio.doClick());
        edt(() -> mainApp.deviceInfoPanel.setInfoText("before"));
        click(menuItem(mainApp, "Device", "Default settings"));
        JOptionPane question = optionPane("Restore the default settings?");
        // The checkbox in the question is cleared before answering Yes.
        edt(() -> find(question, JCheckBox.class, c -> true).setSelected(false));
        answer(question, "Yes");
        JOptionPane wait = optionPane("Restoring the default settings, please wait...");
        JOptionPane done = optionPane("The default settings were restored.");
        // The wait dialog must already be closed once the done message is found.
        assertFalse(wait.isShowing());
        answer(done, JOptionPane.OK_OPTION);
        // The info text and gas signal revert to the device's defaults through the INFO request
        // sent on DEFAULT=OK.
        assertEquals("", edt(() -> mainApp.deviceInfoPanel.infoTextArea.getText()));
        waitFor("device reports its default output mode", () -> mainApp.deviceStatusPanel.status.outputMode == OutputMode.AUTO, 3000);
        waitFor("controls show the defaults", () -> s.gasHighRadio.isSelected(), 3000);
    }
}
