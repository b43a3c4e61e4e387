/*
 * Checks a remote endpoint for a newer release and, if one exists, offers to download it with
 * progress feedback. The constructor builds a null-layout dialog and fetches JSON with Ver and URL
 * fields. It shows itself only when the version in Ver is newer than the one embedded in the app
 * title. The download button starts a background thread that streams the file into an AppUpdate
 * folder under the settings directory, posting progress and the final button swap back to the
 * Swing event thread. The open-folder button opens downloadDir, which that thread sets, and the
 * button only appears after a completed download.
 */
package com.brividex;

import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public final class UpdateDialog extends JDialog implements ActionListener {
    private app app;
    private JLabel statusLabel;
    private JButton downloadButton;
    private JButton abortButton;
    private JButton openFolderButton;

    private JProgressBar progressBar;
    private int progressMax = 100;

    private String latestVersion;
    /**
     * Set by the download thread and read by the open-folder handler once the download has
     * finished.
     */
    private File downloadDir;

    private String downloadUrl;

    /**
     * Shared height for all three buttons.
     */
    private int buttonY = 30;

    public UpdateDialog(app app) {
        super(app.frame);

        this.app = app;

        setPreferredSize(new Dimension(400, 200));
        setSize(new Dimension(400, 200));

        Font font = new Font("SansSerif", Font.BOLD, 16);

        statusLabel = new JLabel();
        statusLabel.setFont(font);

        statusLabel.setBounds(0, 20, 360, 40);
        statusLabel.setHorizontalAlignment(SwingConstants.CENTER);

        downloadButton = new JButton(this.app.translate("OnlineUpdate.DownloadButton"));
        // With the width set to 400 just above, the download button sits at x=60 and the abort
        // button at x=220, leaving a 60-pixel gap around the centre at 200.
        downloadButton.setBounds(this.getWidth() / 2 - 40 - 100, 100, 100, buttonY);
        downloadButton.addActionListener(this);

        abortButton = new JButton(this.app.translate("OnlineUpdate.AbortButton"));
        abortButton.setBounds(this.getWidth() / 2 + 20, 100, 100, buttonY);
        abortButton.addActionListener(this);

        openFolderButton = new JButton(this.app.translate("OnlineUpdate.OpenFolder"));
        // Shares the download button's slot; the handlers below swap the two with setVisible so
        // only one of them shows at a time.
        openFolderButton.setBounds(this.getWidth() / 2 - 40 - 100, 100, 100, buttonY);
        openFolderButton.addActionListener(this);
        openFolderButton.setVisible(false);

        progressBar = new JProgressBar(0, 100);

        progressBar.setBounds(20, 100, 340, 30);
        progressBar.setVisible(false);

        progressBar.setStringPainted(true);
        add(progressBar);

        // The null layout is what makes the setBounds calls above take effect, including for the
        // progress bar added before it.
        setLayout(null);
        add(statusLabel);

        add(openFolderButton);
        add(downloadButton);
        add(abortButton);

        setTitle(this.app.translate("OnlineUpdate.Tittle_AppUpdate"));
        setLocationRelativeTo(this.app.frame);

        setVisible(false);

        String url = "http://update.example/SUPPORT/update/WARIATOR/update.php";

        try {
            // This is a blocking network call on whichever thread constructs the dialog; an
            // IOException is only printed and the dialog stays hidden.
            String response = fetchText(url);

            JSONParser parser = new JSONParser();
            try {
                Object obj = parser.parse(response);
                JSONObject jsonObj = (JSONObject) obj;

                // Both fields are stored before the NULL check, so the raw server strings are what
                // the label and the download thread use later.
                latestVersion = jsonObj.get("Ver").toString();
                downloadUrl = jsonObj.get("URL").toString();

                System.out.println("Ver:" + latestVersion);
                System.out.println("URL:" + downloadUrl);

                // The server signals that it has no valid version with the literal string NULL,
                // and in that case the dialog stays hidden.
                if (jsonObj.get("Ver").toString().equals("NULL")) {
                    System.out.println("Błąd wersji");
                } else {
                    // This local shadows the field: the field keeps the raw string for display and
                    // for the file name, while the local holds only the dotted number.
                    String latestVersion = extractVersion(this.latestVersion);
                    String currentVersion = extractVersion(app.appTitle);
                    // Only a strictly newer remote version makes the dialog visible; an equal or
                    // older one leaves it hidden.
                    if (compareVersions(latestVersion, currentVersion) > 0) {
                        statusLabel.setText(app.translate("OnlineUpdate.InfoLabel_AvailableVer")
                                + this.latestVersion);

                        setVisible(true);
                    }
                }

            } catch (ParseException e) {
                e.printStackTrace();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the whole response body and joins its lines without separators, which suits a single
     * JSON object; try-with-resources closes the reader.
     */
    private static String fetchText(String urlString) throws IOException {
        URL url = new URL(urlString);
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()))) {
            StringBuilder response = new StringBuilder();
            String inputLine;
            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            return response.toString();
        }
    }

    /**
     * Returns the first run of digits that contains at least one dot, so "App 3.1.4 beta" gives
     * 3.1.4, while a bare number such as 7 does not match and null is returned.
     */
    private static String extractVersion(String input) {
        Pattern pattern = Pattern.compile("(\\d+(\\.\\d+)+)");
        Matcher matcher = pattern.matcher(input);

        if (matcher.find()) {
            return matcher.group(1); // Zwracamy pierwszy dopasowany numer wersji w formacie 1.2.3[.4...]
        }

        return null; // W przypadku gdy nie znaleziono numeru wersji
    }

    /**
     * Compares the versions part by part as numbers and pads the shorter one with zeros: 1.10
     * against 1.9.2 compares 10 with 9 and returns a positive value, and 1.2 against 1.2.0 returns
     * 0. Parts are parsed as int, and the pattern in extractVersion yields only digit runs.
     */
    private static int compareVersions(String version1, String version2) {
        String[] parts1 = version1.split("\\.");
        String[] parts2 = version2.split("\\.");

        int length = Math.max(parts1.length, parts2.length);

        for (int i = 0; i < length; i++) {
            int num1 = (i < parts1.length) ? Integer.parseInt(parts1[i]) : 0;
            int num2 = (i < parts2.length) ? Integer.parseInt(parts2[i]) : 0;

            if (num1 != num2) {
                return Integer.compare(num1, num2);
            }
        }

        return 0; // Wersje są równe
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        // DOWNLOAD
        if (e.getSource() == this.downloadButton) {
            // Switches to the progress view before the worker starts, hiding both buttons so a
            // second download can't be started meanwhile.
            statusLabel.setText(this.app.translate("OnlineUpdate.InfoLabel_Downloading"));
            this.progressBar.setVisible(true);

            this.abortButton.setVisible(false);
            this.downloadButton.setVisible(false);

            // Network and file I/O run off the event thread so the dialog stays responsive, and
            // every widget change is posted back with invokeLater.
            new Thread(() -> {
                try {

                    URL url = new URL(downloadUrl);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                    // This is -1 when the server sends no length, and the percentage code below
                    // then shows 0%.
                    int totalFileSize = connection.getContentLength();
                    // The target path joins the settings directory, an AppUpdate subfolder with a
                    // backslash separator, and the last path segment of the version string.
                    String outputFileName = app.settingsDir + "\\AppUpdate\\" + new File(latestVersion).getName();

                    // Tworzenie foldera, jeśli nie istnieje
                    downloadDir = new File(outputFileName).getParentFile();
                    // Creates the AppUpdate folder and any missing parent folders before the
                    // output stream opens the file.
                    if (downloadDir != null && !downloadDir.exists()) {
                        downloadDir.mkdirs();
                    }

                    try (InputStream inputStream = connection.getInputStream();
                            FileOutputStream outputStream = new FileOutputStream(outputFileName)) {

                        byte[] buffer = new byte[4096];
                        int bytesRead;
                        long downloadedBytes = 0;
                        int lastPercentComplete = -1;

                        while ((bytesRead = inputStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, bytesRead);
                            downloadedBytes += bytesRead;

                            // The long byte count is multiplied by 100 before dividing, so 2048 of
                            // 8192 bytes gives 25; with an unknown length the bar stays at 0.
                            int percentComplete = totalFileSize > 0 ? (int) ((downloadedBytes * 100) / totalFileSize) : 0;

                            // Posting only when the percentage changes gives the event queue one
                            // update per percent instead of one per 4 KB buffer.
                            if (percentComplete != lastPercentComplete) {
                                System.out.print("\rPobrano: " + percentComplete + "%");
                                lastPercentComplete = percentComplete;
                                SwingUtilities.invokeLater(() -> progressBar.setValue(percentComplete));
                            }
                        }
                    }

                    System.out.println("\nPobieranie zakończone.");

                    // Replaces the progress bar with the open-folder and abort buttons;
                    // downloadDir is already set by this point for the open-folder handler.
                    SwingUtilities.invokeLater(() -> {
                        this.progressBar.setVisible(false);
                        statusLabel.setText(this.app.translate("OnlineUpdate.InfoLabel_FileDownloaded"));
                        this.openFolderButton.setVisible(true);
                        this.abortButton.setVisible(true);
                    });
                } catch (IOException e1) {
                    System.err.println("Błąd podczas pobierania: " + e1.getMessage());
                    // On failure the download button comes back so the user can retry, and abort
                    // lets them close the dialog.
                    SwingUtilities.invokeLater(() -> {
                        this.progressBar.setVisible(false);
                        statusLabel.setText(this.app.translate("Update.DialogFailTittle"));
                        this.downloadButton.setVisible(true);
                        this.abortButton.setVisible(true);
                    });
                }
            }).start();
        }

        // Abort is also shown after a success or a failure as a way to close, and it only hides
        // the dialog.
        if (e.getSource() == this.abortButton) {
            this.setVisible(false);
        }

        if (e.getSource() == this.openFolderButton) {
            if (Desktop.isDesktopSupported()) {
                try {
                    Desktop.getDesktop().open(this.downloadDir);
                } catch (IOException ex) {
                    System.err.println("Błąd podczas otwierania folderu: " + ex.getMessage());
                }
            } else {
                System.err.println("Funkcja Desktop nie jest wspierana na tym systemie.");
            }
            // The dialog is hidden whether or not the folder could be opened.
            this.setVisible(false);
        }
    }
}
