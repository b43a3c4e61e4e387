/*
 * Checks what the program reads once connected: identity and settings from INFO, live values from
 * the STA polls, the GND_SENS help dialog, oscilloscope samples, a recorded log and the offer of
 * newer firmware. All tests share one device connection made once in connect.
 * newerFirmwareIsOffered switches to a second device and reconnects the first at its end, so the
 * shared connection is left as it was found.
 */
package com.brividex;

import static com.brividex.Harness.*;
import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// Jobs against the device stand-in: finding it, reading its identity and settings, live values,
// the GND_SENS diagnostic, the oscilloscope, recording a log and the firmware check.
public class ConnectionTest extends DeviceTest {
    /**
     * A relative path, so the folder is created in the working directory, where the test expects
     * the firmware check to look.
     */
    static File firmwareDir = new File("Firmware");

    @BeforeClass
    public static void connect() throws Exception {
        firmwareDir.mkdir();
        // Both files hold the same single line; only their names differ, giving versions 2049 and
        // 2051 on either side of the device's 2050.
        Files.write(new File(firmwareDir, "TAPO_2049.hex").toPath(), List.of(":00000001FF"));
        Files.write(new File(firmwareDir, "TAPO_2051.hex").toPath(), List.of(":00000001FF"));
        // The files are written before connecting, so they exist when the first INFO reply is
        // handled.
        connectToDevice("GND=2", "FW=2050");
    }

    @AfterClass
    public static void removeFirmware() {
        // Files are removed first, since File.delete cannot remove a folder that is not empty.
        for (File f : firmwareDir.listFiles()) {
            f.delete();
        }
        firmwareDir.delete();
    }

    @Test
    public void connectionReadsIdentityAndSettings() throws Exception {
        assertEquals(device.portName, mainApp.serialLink.currentPortName);
        assertEquals("Disconnect", edt(() -> mainApp.reconnectButton.getText()));
        DevInfoPanel info = mainApp.deviceInfoPanel;
        // 2050 and the values below come from the device's INFO reply; HW arrives in hundredths,
        // so 1.2 corresponds to 120 being sent.
        assertEquals(2050, info.firmVer);
        assertEquals(2, info.bootloaderVer);
        assertEquals(4711, info.serial);
        assertEquals(1.2f, info.hwVersion, 0.001);
        assertEquals('D', mainApp.deviceStatusPanel.status.deviceType);
        assertEquals(5, mainApp.deviceStatusPanel.status.eepromVersion);
        EngineSettingsPanel s = mainApp.settingsPanel;
        assertEquals(5.0f, edt(() -> s.gasDelayCombo.getSelectedItem()));
        assertEquals(10, edt(() -> s.toothAdaptCombo.getSelectedItem()));
        // One call on the Swing thread reads all three, so they are checked as a single snapshot.
        assertTrue(edt(() -> s.hall5vRadio.isSelected() && s.gasHighRadio.isSelected() && s.cam1FastPhaseBox.isVisible()));
        assertEquals(java.awt.Color.GREEN, edt(() -> s.mapButton.getBackground()));
        assertTrue(edt(() -> mainApp.readEepromItem.isEnabled() && mainApp.writeEepromItem.isEnabled()));
    }

    @Test
    public void liveValuesReachPanelsAndDiagnostic() throws Exception {
        DeviceState status = mainApp.deviceStatusPanel.status;
        // rpm is refreshed by the 100 ms STA polls, so this waits up to 5 s for a reply above 800.
        waitFor("engine running", () -> status.rpm > 800, 5000);
        assertEquals(13.8f, status.batteryVoltage, 0.001);
        assertEquals(OutputMode.AUTO, status.outputMode);
        // swBuild 50 is FW 2050 % 1000.
        assertEquals(50, status.swBuild);
        EngineSettingsPanel s = mainApp.settingsPanel;
        // An actualVoltage above 0.5 V needs a raw TPS of at least 88, since 0.5 * 1000 / 5.7 =
        // 87.7.
        waitFor("TPS bar follows the device", () -> s.tpsBar.percent == status.tpsPercent && s.tpsBar.actualVoltage > 0.5f, 2000);
        assertEquals("Emulation: ON", edt(() -> s.emulOnOffButton.getText()));
        // The '?' button on the diagnostic LED is expected for the GND=2 given at connect.
        JButton help = edt(() -> find(s.diagLed, JButton.class, b -> b.getText().equals("?")));
        assertTrue(edt(() -> help.isVisible()));
        edt(() -> help.doClick());
        JTextArea text = showing("GND_SENS help", JTextArea.class, t -> t.getText().startsWith("GND_SENS error"), 5000);
        assertTrue(SwingUtilities.getWindowAncestor(text) instanceof HelpDialog);
    }

    @Test
    public void oscilloscopeGetsTheSamples() throws Exception {
        Field rpmBuffer = OscilloscopePanel.class.getDeclaredField("rpmBuffer");
        rpmBuffer.setAccessible(true);
        double[] rpm = (double[]) rpmBuffer.get(mainApp.oscilloscopePanel);
        int fullScale = mainApp.oscilloscopePanel.fullScale;
        // The test treats buffer values as offset by fullScale / 2 and expects slot 0 to match the
        // latest rpm within 1.
        waitFor("RPM sample", () -> Math.abs(rpm[0] - fullScale / 2 - mainApp.deviceStatusPanel.status.rpm) < 1, 2000);
        assertTrue(rpm[10] - fullScale / 2 >= 800);
    }

    @Test
    public void recordWritesTheLiveRecordsToTheLogFile() throws Exception {
        // The button reads STOP while recording and REC again once stopped.
        JButton rec = edt(() -> find(mainApp.oscilloscopePanel, JButton.class, b -> b.getText().equals("REC")));
        click(rec);
        File log = new File(Files.createTempDirectory("tapo-log").toFile(), "run");
        chooseFile(log);
        waitFor("recording", () -> rec.getText().equals("STOP"), 5000);
        // 1.5 s spans about 15 polls at 100 ms, so requiring 5 lines leaves a wide margin.
        Thread.sleep(1500);
        edt(() -> rec.doClick());
        assertEquals("REC", rec.getText());
        // The chosen name gets ".dtl" appended.
        List<String> lines = Files.readAllLines(new File(log.getPath() + ".dtl").toPath());
        assertTrue(lines.size() >= 5);
        String[] record = lines.get(lines.size() - 1).split(";");
        assertEquals(7, record.length);
        int rpm = Integer.parseInt(record[1]);
        assertTrue(rpm >= 800 && rpm <= 3000);
        // Field 6 must be "1" exactly when rpm is at least 1000.
        assertTrue(record[6].equals("1") == (rpm >= 1000));
        // Three more poll periods after stopping must add no lines.
        Thread.sleep(300);
        assertEquals(lines.size(), Files.readAllLines(new File(log.getPath() + ".dtl").toPath()).size());
    }

    @Test
    public void newerFirmwareIsOffered() throws Exception {
        FirmwareCheckDialog check = mainApp.firmwareCheckDialog;
        // The dialog opens by itself after connecting, because the folder holds 2051, which is
        // newer than the device's 2050.
        waitFor("firmware check dialog", () -> check.isShowing(), 5000);
        assertEquals("TAPO_2051.hex", check.selectedFile);
        assertTrue(check.updateRequested);
        assertTrue(check.messageLabel.getText().contains("2051"));
        click(find(check, JButton.class, b -> b.getText().equals("Update")));
        JOptionPane question = optionPane("Update the device firmware?");
        // The checkbox in the question is cleared before answering Yes.
        edt(() -> find(question, JCheckBox.class, c -> true).setSelected(false));
        answer(question, "Yes");
        answer(optionPane("The firmware was updated."), JOptionPane.OK_OPTION);
        // The device's flash.hex must hold exactly the single line of the 2051 file.
        assertEquals(List.of(":00000001FF"), Files.readAllLines(new File(device.stateDir, "flash.hex").toPath()));
        // The offer is expected again once the device is back in its application.
        waitFor("back in the application, offered again", () -> check.isShowing(), 10000);
        // A second device reporting FW=2051; try-with-resources closes it when the block ends.
        try (StandIn newest = new StandIn("/dev/ttyUSB8", "FW=2051")) {
            // Port > Refresh rescans the ports so the new one can be picked.
            JMenuItem refresh = menuItem(mainApp, "Port", "Refresh");
            edt(() -> refresh.doClick());
            reconnect(newest, () -> {}, () -> mainApp.deviceInfoPanel.firmVer == 2051);
            // With no file newer than 2051, onInfo clears updateRequested.
            assertFalse("VER SW row of the newest firmware not marked", edt(() -> check.updateRequested));
        }
        // Reconnects the original device, so the other tests keep their 2050 setup.
        reconnect(device, () -> {}, () -> mainApp.deviceInfoPanel.firmVer == 2050);
    }
}
