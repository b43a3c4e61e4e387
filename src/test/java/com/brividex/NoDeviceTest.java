/*
 * Opens a pseudo-terminal pair at /dev/ttyUSB9 that nothing answers on. It then starts the
 * program, runs its device search until it reports no device and closes the search dialog.
 */
package com.brividex;

import static com.brividex.Harness.*;
import static org.junit.Assert.*;

import org.junit.Test;

// The device search with ports but no device answering on any of them.
public class NoDeviceTest {

    @Test
    public void searchEndsWithNoDevice() throws Exception {
        // The pair stays open for the whole search, because try-with-resources closes it only when
        // the test ends.
        try (PtyPair pty = new PtyPair("/dev/ttyUSB9")) {
            app mainApp = start();
            click(mainApp.reconnectButton);
            waitFor("search dialog", () -> mainApp.reconnectDialog != null && mainApp.reconnectDialog.isShowing(), 5000);
            SerialTestDialog search = mainApp.reconnectDialog;
            waitFor("end of the search", () -> search.statusLabel.getText().equals("No device found."), 30000);
            assertTrue(edt(() -> search.exitButton.isVisible()));
            assertFalse(mainApp.statusBar.isConnected());
            edt(() -> search.exitButton.doClick());
            assertFalse(search.isShowing());
        }
    }
}
