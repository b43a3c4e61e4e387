/*
 * Starts the program with a stored Polish language and production mode, then opens a pty link. It
 * checks that a scanned label entered in the production serial field asks for confirmation and
 * then sends the serial, hardware and date frames in that order.
 */
package com.brividex;

import static com.brividex.Harness.*;
import static org.junit.Assert.*;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

// A start with a stored props.properties: its language (Polski) is used, and in production mode
// (Produkcja=11460325) the scanned serial/HW/date programs the device.
public class ProductionTest {

    @Test
    public void scannedLabelProgramsSerialHardwareAndDate() throws Exception {
        try (PtyPair pty = new PtyPair("/dev/ttyUSB9")) {
            app mainApp = start("Lang=Polski", "Produkcja=11460325");
            assertEquals("Ustawienia", edt(() -> mainApp.tabs.getTitleAt(0)));
            JMenuItem port = menuItem(mainApp, "Port", pty.portName);
            edt(() -> port.doClick());
            JTextField serialField = edt(() -> find(mainApp.deviceInfoPanel, JTextField.class, f -> true));
            assertTrue(edt(() -> serialField.isVisible()));
            // The label carries serial 000456, date 2412 and hardware 1.20, as the dialog and
            // frames below expect.
            edt(() -> serialField.setText("TAPO0004562412ABCDE1.20"));
            pty.clear();
            // Posted with invokeLater rather than edt, since the modal confirmation dialog holds
            // the event thread until it is answered.
            SwingUtilities.invokeLater(serialField::postActionEvent);
            JOptionPane pane = optionPane("Serial:000456");
            assertTrue(String.valueOf(pane.getMessage()).contains("HW:1.20\nDate:2412"));
            answer(pane, "TAK");
            // Leading zeros are dropped, so 000456 goes out as 456, and hardware 1.20 goes out as
            // 120.
            assertEquals("SER=456", pty.next());
            assertEquals("HWV=120", pty.next());
            assertEquals("DAT=2412", pty.next());
            assertEquals(456, mainApp.deviceStatusPanel.status.serialNumber);
        }
    }
}
