/*
 * Offers the newer of two releases on the server and downloads it into settingsDir's AppUpdate
 * folder. The test then checks the downloaded bytes and the Open folder button.
 */
package com.brividex;

import static com.brividex.Harness.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import javax.swing.JButton;
import javax.swing.JLabel;

import org.junit.Test;

// At start the program asks the update server stand-in for the newest release and offers it.
public class OnlineUpdateTest {

    @Test
    public void newerReleaseIsOfferedAndDownloaded() throws Exception {
        try (UpdateServerStandIn server = new UpdateServerStandIn()) {
            byte[] release = new byte[200000];
            // A fixed seed of 7 gives the same 200000 bytes on every run. The older 1.34 holds
            // only 10 bytes, so only a download of 1.36 can match.
            new Random(7).nextBytes(release);
            Files.write(new File(server.releases, "TAPO-1.34.zip").toPath(), new byte[10]);
            Files.write(new File(server.releases, "TAPO-1.36.zip").toPath(), release);
            app mainApp = start();
            JLabel offer = showing("update offer", JLabel.class, l -> l.getText().equals("New version available: 1.36"), 10000);
            // The Download button is looked for beside the offer label, in the same parent.
            edt(() -> find(offer.getParent(), JButton.class, b -> b.getText().equals("Download")).doClick());
            waitFor("download finished", () -> offer.getText().equals("The file was downloaded."), 10000);
            assertArrayEquals(release, Files.readAllBytes(new File(mainApp.settingsDir + "\\AppUpdate\\1.36").toPath()));
            assertTrue(edt(() -> find(offer.getParent(), JButton.class, b -> b.getText().equals("Open folder")).isVisible()));
        }
    }
}
