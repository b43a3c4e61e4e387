/*
 * Drives the running program through its Swing controls and checks each serial frame it writes, as
 * read at the far end of a socat pseudo-terminal pair. One program and one pty pair are shared by
 * all tests in the class: startProgram opens the link once. Each test that checks frames clears
 * the pty's queue before acting, so pty.next() returns frames in the order the actions sent them.
 * The port test closes the link and then reopens it, because the other tests need an open link
 * whatever order they run in.
 */
package com.brividex;

import static com.brividex.Harness.*;
import static org.junit.Assert.*;

import java.awt.event.MouseEvent;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JMenuItem;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// Jobs on an open serial link, with nothing but a pseudo-terminal on the other end:
// the Port menu, and the frames that the settings, maps and user info send.
public class PortAndSendTest {
    /**
     * Made before the program starts. The Port menu lists only the ports found at start or on
     * Refresh, as the rescan test shows, so this port must already exist.
     */
    static PtyPair pty;
    /**
     * Started once for the class; its panels are reached straight through package-visible fields.
     */
    static app mainApp;

    /**
     * Runs once for the class. The pty must exist before start() so its name is in the Port menu.
     * Clicking that item opens the link, and clear() then drops anything queued while opening, so
     * tests see only their own frames.
     */
    @BeforeClass
    public static void startProgram() throws Exception {
        pty = new PtyPair("/dev/ttyUSB9");
        mainApp = start();
        JMenuItem item = portItem(pty.portName);
        // A null here means the program did not list the pty's link name.
        assertNotNull(item);
        edt(() -> item.doClick());
        pty.clear();
    }

    @AfterClass
    public static void stop() {
        pty.close();
    }

    /**
     * Looks an item up by its text under the Port menu; it gives null when no item has that text,
     * which the rescan test relies on.
     */
    static JMenuItem portItem(String name) throws Exception {
        return menuItem(mainApp, "Port", name);
    }

    @Test
    public void portMenuListsOpensMarksAndRescans() throws Exception {
        // Opening is checked through the link's current port name, waiting up to 2000 ms because
        // the click made at start may finish later.
        waitFor("open port marked", () -> mainApp.serialLink.currentPortName.equals(pty.portName), 2000);
        // The open port's item carries an icon as its mark.
        assertNotNull(portItem(pty.portName).getIcon());
        JMenuItem gone;
        // A second pair made after start stays unlisted until Refresh rescans the ports.
        try (PtyPair second = new PtyPair("/dev/ttyUSB8")) {
            assertNull(portItem(second.portName));
            // Refresh is itself an item in the Port menu.
            JMenuItem refresh = portItem("Refresh");
            edt(() -> refresh.doClick());
            // Kept outside the try so the item can still be clicked after this pair's socat has
            // ended.
            gone = portItem(second.portName);
            assertNotNull(gone);
            // The rescan keeps the mark on the port that is still open.
            assertNotNull(portItem(pty.portName).getIcon());
        }
        // Leaving the try destroys socat. The item's text is the link path, so waiting for that
        // file to vanish makes sure the port is really gone before its item is clicked.
        waitFor("link gone", () -> !new File(gone.getText()).exists(), 5000);
        edt(() -> gone.doClick());
        // Choosing a port that no longer exists leaves no port open: currentPortName ends null.
        assertNull(mainApp.serialLink.currentPortName);
        // Reopens the first pty so the other tests still find an open link.
        JMenuItem open = portItem(pty.portName);
        edt(() -> open.doClick());
    }

    /**
     * Each control change must send exactly one frame, kept in step with pty.next(). A control
     * that sent an extra frame would shift every later assertion, and one that sent none would
     * stall them.
     */
    @SuppressWarnings("unchecked")
    @Test
    public void eachSettingSendsItsCommand() throws Exception {
        EngineSettingsPanel s = mainApp.settingsPanel;
        // The TPS maximum combo has no field, so it is found by its 51 items and its x position of
        // 390. A change to the layout breaks this lookup.
        JComboBox<Float> tpsMaxCombo = edt(() -> find(s, JComboBox.class, c -> c.getItemCount() == 51 && c.getX() == 390));
        pty.clear();
        edt(() -> s.emulOnOffButton.doClick());
        assertEquals("MOVE=AUTO", pty.next());
        edt(() -> s.mapButton.doClick());
        assertEquals("RMAP=USE=1", pty.next());
        // The first map click sends USE=1. After setMapButton(true), the same click sends USE=3,
        // so the frame depends on the button's state.
        edt(() -> s.setMapButton(true));
        edt(() -> s.mapButton.doClick());
        assertEquals("RMAP=USE=3", pty.next());
        edt(() -> s.angleCombo.setSelectedItem(12));
        assertEquals("ANG=12", pty.next());
        edt(() -> s.hall4vRadio.doClick());
        assertEquals("VHAL=4", pty.next());
        edt(() -> s.adaptBox.doClick());
        assertEquals("CRADP=ENABLE", pty.next());
        edt(() -> s.cam1UseBox.doClick());
        assertEquals("CAM1=ENABLE", pty.next());
        // Enabling cam 1 also enables its scan button.
        assertTrue(s.cam1ScanButton.isEnabled());
        edt(() -> s.cam1PhaseShiftBox.doClick());
        assertEquals("PH1=1", pty.next());
        edt(() -> s.cam1FastPhaseBox.doClick());
        assertEquals("FAST1=1", pty.next());
        edt(() -> s.cam1PhaseCombo.setSelectedItem(1.5f));
        // The phase value 1.5 is sent multiplied by 100, as 150.
        assertEquals("PH1L=150", pty.next());
        edt(() -> s.setMinTpsButton.doClick());
        assertEquals("TPS=SET_MIN", pty.next());
        // Neither the manual-TPS box nor the new maximum sends a frame of its own, or that frame
        // would be read first and fail the assertion. Unlike SET_MIN above, the max button here
        // sends a number: 702 for the 4.0 choice.
        edt(() -> s.tpsManualBox.doClick());
        edt(() -> tpsMaxCombo.setSelectedItem(4.0f));
        edt(() -> s.setMaxTpsButton.doClick());
        assertEquals("TPS=MAX=702", pty.next());
        edt(() -> s.gasDelayCombo.setSelectedItem(1.5f));
        // The delay 1.5 goes out multiplied by 1000, as 1500.
        assertEquals("GSD=1500", pty.next());
        edt(() -> s.gasLowRadio.doClick());
        assertEquals("GAS=LOW", pty.next());
        edt(() -> s.adaptSpeedCombo.setSelectedItem(3f));
        assertEquals("ASPD=3", pty.next());
        edt(() -> s.toothAdaptCombo.setSelectedItem(20));
        assertEquals("ADOP=20", pty.next());
        edt(() -> s.startStopBox.doClick());
        // Ticking start-stop sends SAS=15, and unticking it sends SAS=0.
        assertEquals("SAS=15", pty.next());
        edt(() -> s.startStopBox.doClick());
        assertEquals("SAS=0", pty.next());
    }

    /**
     * Resets the maps and edits the ignition map with a key and a double click, then checks the
     * three frames Send writes. It then checks the three frames the LPG preset writes at once, and
     * the ignition map's point limits.
     */
    @Test
    public void editedMapsAreSent() throws Exception {
        MapGraphPanel map = mainApp.mapTables;
        edt(() -> map.resetButton.doClick());
        // The map tab is selected before the panel's size is read for the click point. The key and
        // mouse calls below go straight to the panel's listener methods.
        edt(() -> mainApp.tabs.setSelectedComponent(mainApp.mapPanel));
        pty.clear();
        edt(() -> map.keyPressed(new KeyEvent(map, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_UP, KeyEvent.CHAR_UNDEFINED)));
        // x lies 3000/7500 of the way across the width minus 60, offset 30 from the left. y sits
        // halfway down the height minus 100, offset 20 from the top.
        int[] xy = edt(() -> new int[] {30 + (map.getWidth() - 60) * 3000 / 7500, 20 + (map.getHeight() - 100) / 2});
        // A click count of 2 makes this a double click, which adds a point inside the plot.
        edt(() -> map.mouseClicked(new MouseEvent(map, MouseEvent.MOUSE_CLICKED, 0, 0, xy[0], xy[1], 2, false)));
        edt(() -> map.sendButton.doClick());
        // Send writes RMAP, TMAP and MMAP in that order, one frame each.
        assertEquals("RMAP=MAP=[500:1,3500:10,8000:0]", pty.next());
        assertEquals("TMAP=MAP=[0:100,1000:100]", pty.next());
        assertEquals("MMAP=MAP=[0:100,4000:100]", pty.next());
        JButton lpg = edt(() -> find(map, JButton.class, b -> b.getText().equals("LPG")));
        // The LPG button, found by its text, loads a preset and sends all three maps without Send
        // being clicked.
        edt(() -> lpg.doClick());
        assertEquals("RMAP=MAP=[500:0,1000:0,1000:6,3000:6,8000:0]", pty.next());
        assertEquals("TMAP=MAP=[0:100,1000:100]", pty.next());
        assertEquals("MMAP=MAP=[0:0,350:0,900:100,4000:100]", pty.next());

        // a double click outside the plot adds nothing, Insert stops at 15 points
        edt(() -> map.mouseClicked(new MouseEvent(map, MouseEvent.MOUSE_CLICKED, 0, 0, 5, xy[1], 2, false)));
        // The five LPG points remain.
        assertEquals(5, map.ignitionPoints.size());
        for (int i = 0; i < 20; i++) {
            edt(() -> map.keyPressed(new KeyEvent(map, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_INSERT, KeyEvent.CHAR_UNDEFINED)));
        }
        // Twenty Insert presses leave 15 points: each press past the limit adds nothing.
        assertEquals(15, map.ignitionPoints.size());
        // the last point selected, then Reset: the keys act on the reset map
        edt(() -> map.keyPressed(new KeyEvent(map, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_CONTROL, KeyEvent.CHAR_UNDEFINED)));
        edt(() -> map.keyPressed(new KeyEvent(map, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_LEFT, KeyEvent.CHAR_UNDEFINED)));
        edt(() -> map.keyReleased(new KeyEvent(map, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_CONTROL, KeyEvent.CHAR_UNDEFINED)));
        edt(() -> map.resetButton.doClick());
        edt(() -> map.keyPressed(new KeyEvent(map, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_UP, KeyEvent.CHAR_UNDEFINED)));
        assertEquals(10.0, map.ignitionPoints.get(0).level, 0);
    }

    /**
     * The info area refuses a change it does not accept as a whole, rather than trimming it, and
     * the label shows how many characters are left.
     */
    @Test
    public void userInfoIsCheckedAndSent() throws Exception {
        DevInfoPanel info = mainApp.deviceInfoPanel;
        // Starts from an empty area.
        edt(() -> info.infoTextArea.setText(""));
        edt(() -> info.infoTextArea.setText("Fuel <LPG>"));
        // Text containing <LPG> is refused entirely, so the area stays empty.
        assertEquals("", edt(() -> info.infoTextArea.getText()));
        edt(() -> info.infoTextArea.setText("Zbyszek 1"));
        edt(() -> info.infoTextArea.append("x".repeat(60)));
        // Appending 60 characters is refused as a whole, so the nine-character text stays as it
        // was.
        assertEquals("Zbyszek 1", edt(() -> info.infoTextArea.getText()));
        // 55 left after nine characters means a limit of 64. The 60-character append would have
        // made 69 and passed that limit.
        assertEquals("55", edt(() -> info.charCountLabel.getText()));
        pty.clear();
        edt(() -> info.sendButton.doClick());
        // The frame carries the text as DevInfoPanel.encodeHex encodes it, not the raw characters.
        assertEquals("INFO=" + DevInfoPanel.encodeHex("Zbyszek 1"), pty.next());
    }
}
