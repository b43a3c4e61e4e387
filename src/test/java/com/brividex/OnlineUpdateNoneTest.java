/*
 * The releases are put on the server before start, because the program asks the server when it
 * starts.
 */
package com.brividex;

import static com.brividex.Harness.*;
import static org.junit.Assert.*;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JDialog;

import org.junit.Test;

// With no release newer than the program's own version, the update server stand-in's answer shows nothing.
public class OnlineUpdateNoneTest {

    @Test
    public void noNewerReleaseShowsNoDialog() throws Exception {
        try (UpdateServerStandIn server = new UpdateServerStandIn()) {
            Files.write(new File(server.releases, "TAPO-1.35.zip").toPath(), new byte[10]);
            Files.write(new File(server.releases, "TAPO-1.2.zip").toPath(), new byte[10]);
            start();
            // The second gives the answer time to arrive; after it, no JDialog may be showing.
            Thread.sleep(1000);
            for (Window w : Window.getWindows()) {
                assertFalse(w.isShowing() && w instanceof JDialog);
            }
        }
    }
}
