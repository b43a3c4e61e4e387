/*
 * Runs the program with no device connected. The tests check the menus, tabs and disconnected
 * state at start, read a generated log in the log viewer and move its cursor. They also save
 * settings and maps to a .tds file, then preview and apply a .tds file. All tests share one
 * program and one temporary folder, so changes such as map edits carry over into later tests.
 */
package com.brividex;

import static com.brividex.Harness.*;
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.swing.JMenu;
import javax.swing.JOptionPane;

import org.junit.BeforeClass;
import org.junit.Test;

// Jobs without a device: start, log viewer, save and load (preview) of settings.
public class OfflineTest {
    static app mainApp;
    static File dir;

    @BeforeClass
    public static void startProgram() throws Exception {
        mainApp = start();
        dir = Files.createTempDirectory("tapo-files").toFile();
    }

    @Test
    public void startShowsMenusTabsAndLiveValues() throws Exception {
        List<String> menus = edt(() -> {
            List<String> texts = new ArrayList<>();
            for (int i = 0; i < 4; i++) {
                // The first JMenu's parent is the menu bar. The regex cuts each of its first four
                // components' toString output down to the value after text=.
                texts.add(find(mainApp.frame.getContentPane(), JMenu.class, m -> true).getParent().getComponent(i).toString().replaceAll(".*text=([^,\\]]*).*", "$1"));
            }
            return texts;
        });
        assertEquals(Arrays.asList("Device", "Port", "Language", "Connection diagrams"), menus);
        List<String> tabs = edt(() -> {
            List<String> titles = new ArrayList<>();
            for (int i = 0; i < mainApp.tabs.getTabCount(); i++) {
                titles.add(mainApp.tabs.getTitleAt(i));
            }
            return titles;
        });
        assertEquals(Arrays.asList("Settings", "Oscilloscope", "Map", "Signal waveform", "Device info", "Logger viewer"), tabs);
        assertTrue(edt(() -> mainApp.deviceStatusPanel.isShowing() && mainApp.statusBar.isShowing()));
        waitFor("not connected state", () -> mainApp.reconnectButton.getText().equals("Connect"), 5000);
        JMenu language = edt(() -> find(mainApp.frame.getContentPane(), JMenu.class, m -> m.getText().equals("Language")));
        assertEquals(9, (int) edt(() -> language.getItemCount()));
        // Read EEPROM stays disabled while no device is connected.
        assertFalse(edt(() -> mainApp.readEepromItem.isEnabled()));
    }

    @Test
    public void logViewerShowsTheRecordUnderTheCursor() throws Exception {
        List<String> lines = new ArrayList<>();
        long t0 = 1700000000000L;
        for (int i = 0; i < 600; i++) {
            // Each line holds an epoch-millisecond time one second after the previous one, a first
            // value of 1000 plus i, four fixed values and a last field alternating between 0 and
            // 1.
            lines.add((t0 + i * 1000L) + ";" + (1000 + i) + ";1200;1100;300;100;" + (i % 2) + ";");
        }
        File log = new File(dir, "drive.dtl");
        Files.write(log.toPath(), lines);
        LogFilePanel panel = edt(() -> find(mainApp.frame.getContentPane(), LogFilePanel.class, p -> true));
        edt(() -> mainApp.tabs.setSelectedIndex(5));
        // An empty file still gets a viewer and the file label before the real log replaces it.
        File empty = new File(dir, "empty.dtl");
        Files.write(empty.toPath(), new byte[0]);
        click(panel.openButton);
        chooseFile(empty);
        waitFor("empty log shown", () -> panel.fileNameLabel.getText().equals("File: empty.dtl") && panel.logView.isShowing(), 5000);
        click(panel.openButton);
        chooseFile(log);
        waitFor("log viewer", () -> panel.logView != null && panel.logView.isShowing(), 5000);
        LogViewer view = panel.logView;
        assertEquals("File: drive.dtl", edt(() -> panel.fileNameLabel.getText()));
        assertEquals(100, (int) edt(() -> view.timeSlider.getMaximum()));
        edt(() -> view.timeSlider.setValue(50));
        // With the slider at 50, a click at the left margin shows T= 00:00:50. That is 50 s after
        // the first record, so record 50 at one record a second.
        edt(() -> view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_CLICKED, 0, 0, view.margin, 200, 1, false)));
        waitFor("time of record 50", () -> view.timeLabel.getText().equals("T= 00:00:50"), 5000);
        int[] atRecord50 = valuesOnScreen(view);
        edt(() -> view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_CLICKED, 0, 0, view.margin + 100, 200, 1, false)));
        waitFor("cursor moved", () -> !view.timeLabel.getText().equals("T= 00:00:50"), 5000);
        edt(() -> view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_CLICKED, 0, 0, view.margin, 200, 1, false)));
        waitFor("time of record 50 again", () -> view.timeLabel.getText().equals("T= 00:00:50"), 5000);
        // Clicking away and back must give identical pixels, so the panels show values that depend
        // only on the record under the cursor.
        assertArrayEquals("values of record 50 shown", atRecord50, valuesOnScreen(view));
        // x = 5000 lies past the view's width, so the cursor stops at the last record in view. T=
        // 00:09:10 is 550 s, which is record 550.
        edt(() -> view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_DRAGGED, 0, 0, 5000, 200, 1, false)));
        waitFor("time of the last record in the window", () -> view.timeLabel.getText().equals("T= 00:09:10"), 5000);
    }

    // the value panels as the screen shows them, once painting has settled
    static int[] valuesOnScreen(LogViewer view) throws Exception {
        // Waits half a second for painting to settle. It then captures the screen area from the
        // top of rpmComp to the bottom of mapComp, at rpmComp's width. Robot reads real screen
        // pixels, so this needs a display.
        Thread.sleep(500);
        Rectangle area = edt(() -> new Rectangle(view.rpmComp.getLocationOnScreen(), view.rpmComp.getSize()));
        area.height = edt(() -> view.mapComp.getY() + view.mapComp.getHeight() - view.rpmComp.getY());
        return new Robot().createScreenCapture(area).getRGB(0, 0, area.width, area.height, null, 0, area.width);
    }

    @Test
    public void saveWritesSettingsAndMapValues() throws Exception {
        // The map is reset first so that the expected map strings do not depend on edits made
        // earlier in the shared program.
        edt(() -> mainApp.mapTables.resetButton.doClick());
        edt(() -> mainApp.settingsPanel.angleCombo.setSelectedItem(12));
        edt(() -> mainApp.tabs.setSelectedComponent(mainApp.mapPanel));
        // With the map tab showing, Up and Page Up change only the first RPM point, which the
        // expected string shows as 3. TPS and MAP stay at 100 on both points.
        edt(() -> mainApp.mapTables.keyPressed(new KeyEvent(mainApp.mapTables, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_UP, KeyEvent.CHAR_UNDEFINED)));
        edt(() -> mainApp.mapTables.keyPressed(new KeyEvent(mainApp.mapTables, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_PAGE_UP, KeyEvent.CHAR_UNDEFINED)));
        Properties props = saveSettings(mainApp, new File(dir, "car"));
        assertEquals("12", props.getProperty("FixedAngle"));
        assertEquals("{\"POI\":2,\"AR\":\"[[500,3],[8000,0]]\"}", props.getProperty("RPM_MAP"));
        assertEquals("{\"POI\":2,\"AR\":\"[[0,100],[1000,100]]\"}", props.getProperty("TPS_MAP"));
        assertEquals("{\"POI\":2,\"AR\":\"[[0,100],[4000,100]]\"}", props.getProperty("MAP_MAP"));
        // Saving again under the same name raises a question about the existing file, which is
        // answered with the pane's "NIE" option.
        click(menuItem(mainApp, "Device", "Save"));
        chooseFile(new File(dir, "car"));
        answer(optionPane("Czy chcesz nadpisać istniejący plik?"), "NIE");
    }

    @Test
    public void loadWhenNotConnectedPreviewsTheFile() throws Exception {
        File file = new File(dir, "preview.tds");
        Files.write(file.toPath(), Arrays.asList(
                "FixedAngle=6", "MoveSelect=2", "Cam1Enable=true", "TpsMin=200", "TpsMax=800",
                "GasSwitchDelay=2.5", "GasSignal=LOW", "AdaptationSpeed=3.0", "AdaptationTooth=20",
                "StartStopRpm=10", "HallVoltage=4", "UseMap=true",
                "RPM_MAP={\"POI\":3,\"AR\":\"[[500,2],[3000,10],[8000,4]]\"}",
                "TPS_MAP={\"POI\":2,\"AR\":\"[[0,90],[1000,120]]\"}",
                "MAP_MAP={\"POI\":3,\"AR\":\"[[0,100],[2000,80],[4000,150]]\"}",
                "HardVersion=1.2", "FirmVersion=2050", "SerNumber=123", "SerDate=2412", "BL_version=3", "DevType=0",
                "UserInfo=" + DevInfoPanel.encodeHex("Hello"),
                "CrankPat={\"ID\":1,\"NUM\":8,\"ANG\":\"[0,450,900,1350,1800,2250,2700,3150]\",\"ST\":\"[1,0,1,0,1,0,1,0]\"}"));
        click(menuItem(mainApp, "Device", "Load"));
        // Choosing a file that does not exist opens no preview: 500 ms later, no showing window
        // holds an option pane.
        chooseFile(new File(dir, "missing.tds"));
        Thread.sleep(500);
        for (Window w : Window.getWindows()) {
            assertFalse("nothing previewed", w.isShowing() && find(w, JOptionPane.class, p -> true) != null);
        }
        click(menuItem(mainApp, "Device", "Load"));
        chooseFile(file);
        JOptionPane pane = optionPane("Settings preview");
        // SerNumber=123 is shown padded to six digits, as SN=000123.
        assertTrue(String.valueOf(pane.getMessage()).contains("HW=1.2   FW=2050   SN=000123   BL=3"));
        answer(pane, JOptionPane.OK_OPTION);
        EngineSettingsPanel s = mainApp.settingsPanel;
        assertEquals(6, edt(() -> s.angleCombo.getSelectedItem()));
        assertTrue(edt(() -> s.cam1UseBox.isSelected() && s.gasLowRadio.isSelected() && s.hall4vRadio.isSelected()));
        assertEquals(2.5f, edt(() -> s.gasDelayCombo.getSelectedItem()));
        assertEquals(20, edt(() -> s.toothAdaptCombo.getSelectedItem()));
        assertEquals(Color.GREEN, edt(() -> s.mapButton.getBackground()));
        // crankTooth is derived from the CrankPat entry, and its 8-entry pattern gives 4 here.
        assertEquals(4, s.crankTooth);
        // Each position is 500 below its RPM in the file: 500, 3000 and 8000 give 0, 2500 and
        // 7500.
        assertEquals(Arrays.asList(0.0, 2500.0, 7500.0), edt(() -> Arrays.asList(mainApp.mapTables.ignitionPoints.get(0).position,
                mainApp.mapTables.ignitionPoints.get(1).position, mainApp.mapTables.ignitionPoints.get(2).position)));
        assertEquals(100.0, edt(() -> mainApp.mapTables.ignitionPoints.get(1).level), 0);
        assertEquals(80.0, edt(() -> mainApp.mapTables.tpsPoints.get(1).value), 0);
        // UserInfo is stored hex-encoded by DevInfoPanel.encodeHex and shown decoded.
        assertEquals("Hello", edt(() -> mainApp.deviceInfoPanel.infoTextArea.getText()));
        assertEquals(123, mainApp.deviceStatusPanel.status.serialNumber);
        assertEquals(1.2f, mainApp.deviceStatusPanel.status.hwVersion, 0);
        // DevType=0 loads as device type 'A'.
        assertEquals('A', mainApp.deviceStatusPanel.status.deviceType);
    }
}
