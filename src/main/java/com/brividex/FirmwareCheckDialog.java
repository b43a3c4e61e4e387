/*
 * Builds a firmware-check dialog with a centred message label and two buttons. Update passes
 * selectedFile to the main app's runUpdate and then hides the dialog. Abort only hides it. The
 * constructor also scans a "Firmware" directory, resolved against the working directory, and reads
 * a version number from each file name with extractVersion.
 */
package com.brividex;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

public final class FirmwareCheckDialog extends JDialog {
	app mainApp;
    private String firmwareDir = "Firmware";
    File[] firmwareFiles;
	JLabel messageLabel;
    private JButton abortButton;
    private JButton updateButton;
	String selectedFile;
    private int buttonX = 170;
    private int buttonY = 30;
	boolean updateRequested;

	public FirmwareCheckDialog(app a){
      super(a.frame);
	  int fileVer;
      mainApp = a;
	  this.setPreferredSize(new Dimension(400, 200));
	  // The size must be set before the buttons are placed, because their x positions come from
	  // getWidth(), which is 400 here.
	  this.setSize(new Dimension(400, 200));

	  Font font = new Font("SansSerif", Font.BOLD, 16);
      // With no layout manager, every component appears only where its setBounds puts it.
      setLayout(null);
	  setTitle(mainApp.translate("FirmwareVersionCheck.Tittle_FirmVerCheck"));
		setLocationRelativeTo(mainApp.frame);
		messageLabel = new JLabel();
        messageLabel.setFont(font);
		messageLabel.setBounds(0,20,360,40);
		messageLabel.setHorizontalAlignment(SwingConstants.CENTER);
	  
		abortButton = new JButton(mainApp.translate("FirmwareVersionCheck.AbortButton"));
		// At x = 400 / 2 = 200, Abort spans 200 to 370, to the right of Update.
		abortButton.setBounds(getWidth() / 2, 100, buttonX, buttonY);
		abortButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				setVisible(false);
			}
		});

		updateButton = new JButton(mainApp.translate("FirmwareVersionCheck.UpdateButton"));
		// At x = 200 - 20 - 170 = 10, Update spans 10 to 180, leaving a 20-pixel gap before Abort.
		updateButton.setBounds(getWidth() / 2 - 20 - buttonX, 100, buttonX, buttonY);
		updateButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				mainApp.runUpdate(selectedFile);
				setVisible(false);
			}
		});

		add(updateButton);
		add(abortButton);
		add(messageLabel);

		
		setVisible(false);
        File directory = new File(this.firmwareDir);
        if (directory.exists()) {
            firmwareFiles = directory.listFiles();
            for (int i = 0; i < firmwareFiles.length; i++) {
				fileVer = extractVersion(firmwareFiles[i].getName());
            }
        }
    }

	/**
	 * Takes the first run of digits in the name, so "fw_12_v3.bin" gives 12, and returns 0 if
	 * there are no digits. A digit run too large for an int makes Integer.parseInt throw
	 * NumberFormatException.
	 */
	public static int extractVersion(String fileName) {
		// Wzorzec do wyszukiwania liczb
		String regex = "\\d+";
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(fileName);
		int liczbaInt = 0;

		if (matcher.find()) {
			String liczbaStr = matcher.group();
			liczbaInt = Integer.parseInt(liczbaStr);
			System.out.println("Znaleziono liczbę: " + liczbaInt);
		} else {
			System.out.println("Nie znaleziono liczby.");
		}

		return liczbaInt;
	}
}
