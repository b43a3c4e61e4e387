/*
 * Swing panel that shows device information (app version, firmware and bootloader versions, serial
 * number with date, device type, hardware version) and an editable user text box that is sent to
 * the device as hex through mainApp.serialLink. Outside code calls the setters to update the
 * labels, and the serial, hardware version and type setters also write into the shared
 * mainApp.deviceStatusPanel.status. When the Produkcja config property equals one fixed value, a
 * serial entry field, an OK button and a lock status label are shown, and both the field and the
 * button send serial data to the device. The updating flag links setInfoText with the document
 * listener, so text set by code does not count as an unsent user edit.
 */
package com.brividex;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AbstractDocument;

public final class DevInfoPanel extends JPanel implements ActionListener {
    app mainApp;
    private Font font;
    private JLabel firmVerLabel;
    private JLabel bootloaderLabel;
    private JLabel serialLabel;
    private JLabel serialDateLabel;
	JLabel appVersionLabel;
	private JLabel devTypeLabel;
	private JLabel hwLabel;
	private JLabel stmStatusLabel;
	private JTextField serialField;
	private JButton okButton;
	/**
	 * After OK is pressed, this holds the typed serial plus one, which is put back into the field.
	 */
	private int nextSerial;
    /**
     * After a confirmed save from the serial field, this holds the parsed value times 100, while
     * the label and device status keep the unscaled value until setHwVersion is called again.
     */
    float hwVersion;

	int serial;
	int firmVer;
	int devType;
	int bootloaderVer;
	int serialDate;
	JButton sendButton;
	private JButton addButton;
	JPanel userInfoPanel;
	/**
	 * Shared by the input filter and the remaining-character counter, so the label's starting text
	 * "64" matches it.
	 */
	private int maxLength = 64;
	JTextArea infoTextArea;
	JLabel charCountLabel;
	/**
	 * True only while setInfoText replaces the text, so the listener skips counter updates and the
	 * red marking during that change.
	 */
	boolean updating = false;

	public final void setPanelVisible(int value){
        // Only the last two decimal digits decide visibility: 1247 gives 47 and hides the panel,
        // 1248 gives 48 and shows it; negative values give a negative remainder and always hide
        // it. The isVisible checks avoid calling setVisible when nothing would change.
        if(value%100 < 48) {
            if (userInfoPanel.isVisible()) userInfoPanel.setVisible(false);
        }else{
            if (!userInfoPanel.isVisible()) userInfoPanel.setVisible(true);
        }
    }

    public DevInfoPanel(app a){
		mainApp = a;
        nextSerial = 0;
        font = new Font("SansSerif", Font.BOLD,20);
        // With a null layout every component is placed by its own setBounds in absolute pixels, so
        // moving one widget means editing its coordinates by hand.
        setLayout(null);   
                
        appVersionLabel = new JLabel();
        appVersionLabel.setFont(font);
        appVersionLabel.setBounds(20,20, 500, 30);
        appVersionLabel.setText(mainApp.translate("DevInfo.AppVersion")+": "+mainApp.appTitle);
        this.setPreferredSize(new Dimension(550, 710));
                
		firmVerLabel = new JLabel();
		firmVerLabel.setFont(font);
        firmVerLabel.setBounds(20,70, 500, 30);
        firmVerLabel.setText(mainApp.translate("DevInfo.FirmVer")+":");

		bootloaderLabel = new JLabel();
        bootloaderLabel.setFont(font);
        bootloaderLabel.setBounds(20,130, 500, 30);
        bootloaderLabel.setText(mainApp.translate("DevInfo.BootloaderVer")+":");

		serialLabel = new JLabel();
        serialLabel.setFont(font);
		serialLabel.setBounds(20,180, 250, 30);
		serialLabel.setText(mainApp.translate("DevInfo.SerialNumber")+": ");

		serialDateLabel = new JLabel();
        serialDateLabel.setFont(font);
        serialDateLabel.setBounds(235,180, 60, 30);
		serialDateLabel.setText("");

		stmStatusLabel = new JLabel();
		stmStatusLabel.setBounds(20,630,300,30);
		stmStatusLabel.setFont(font);
		stmStatusLabel.setText("test");

		hwLabel = new JLabel();
		hwLabel.setFont(font);
		hwLabel.setBounds(20,280,300,30);
		hwLabel.setText(mainApp.translate("DevInfo.HW_Lab")+" : ");

		serialField = new JTextField();
		serialField.setBounds(300,180, 200, 30);
		serialField.addActionListener(this);
		serialField.setFont(font);

		okButton = new JButton("OK");
        okButton.setBounds(300,220, 100, 30);
		okButton.addActionListener(this);
        // The property must be present and numeric, otherwise parseInt throws and construction
        // fails. Only an exact match shows the serial field, the OK button and the lock status
        // label.
        if(Integer.parseInt(mainApp.configProps.getProperty("Produkcja"))==11460325){
            okButton.setVisible(true);
            serialField.setVisible(true);
            stmStatusLabel.setVisible(true);
		}else{
            okButton.setVisible(false);
            serialField.setVisible(false);
            stmStatusLabel.setVisible(false);
		}
		//devTypeLabel
		devTypeLabel = new JLabel();
        devTypeLabel.setFont(font);
        devTypeLabel.setBounds(20,230, 500, 30);
        devTypeLabel.setText(mainApp.translate("DevInfo.DevType")+": ");

		userInfoPanel = new JPanel();
		userInfoPanel.setLayout(null);
        userInfoPanel.setBounds(0, 350, 550, 270);
        userInfoPanel.setBorder(BorderFactory.createTitledBorder(mainApp.translate("DevInfo.UserInfoPanel")));


        addButton = new JButton("Add");
		addButton.setBounds(130,230,100,30);
		addButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				setInfoText("costam");
			}
		});

        infoTextArea = new JTextArea(30,5);
		sendButton = new JButton(mainApp.translate("DevInfo.SendTextButton"));
        sendButton.setBounds(10,230,100,30);
		sendButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
			    // Sends the text to the device as hex, then decodes its own output back into the
			    // area and clears the red background, which marks the current text as sent.
			    String encodedText = encodeHex(infoTextArea.getText());
                mainApp.serialLink.sendInfo(encodedText);
                System.out.println(encodedText);
                System.out.println(decodeHex(encodedText));
                setInfoText(decodeHex(encodedText));
				sendButton.setBackground(null);
			}
		});

		// The counter shows characters left, maxLength minus the document length.
		charCountLabel = new JLabel("64");
        charCountLabel.setFont(font);
        charCountLabel.setBounds(500,230, 50,30);

        infoTextArea.setLineWrap(true);
        infoTextArea.setWrapStyleWord(true);
        infoTextArea.setFont(font);
        // Starting with a single space makes the counter show 63 rather than 64.
        setInfoText(" ");
        JScrollPane scrollPane = new JScrollPane(infoTextArea,
				JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setBounds(10,20,530,200);
        infoTextArea.setBounds(10,20,510,200);

		userInfoPanel.add(charCountLabel);
		userInfoPanel.add(sendButton);
		userInfoPanel.add(scrollPane);
		// Use DocumentFilter to limit input
		((AbstractDocument) infoTextArea.getDocument()).setDocumentFilter(new CharLimitFilter(maxLength ));

		// DocumentListener updates the remaining character count on every user change
		infoTextArea.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void changedUpdate(DocumentEvent e) {
				// Any user edit updates the characters-left count and turns the send button red to
				// flag text that has not been sent yet.
				if(!updating){
				int charCount = infoTextArea.getDocument().getLength();
				charCountLabel.setText(""+(maxLength-charCount));
				sendButton.setBackground(Color.RED);
				}
			}

			@Override
			public void insertUpdate(DocumentEvent e) {
				if(!updating){
				int charCount = infoTextArea.getDocument().getLength();
				charCountLabel.setText(""+(maxLength-charCount));
				sendButton.setBackground(Color.RED);
				}
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				if(!updating){
				int charCount = infoTextArea.getDocument().getLength();
				charCountLabel.setText(""+(maxLength-charCount));
				sendButton.setBackground(Color.RED);
				}
			}
		});
		add(serialDateLabel);
        add(userInfoPanel);

        add(appVersionLabel);
		add(serialField);
		add(okButton);
		add(firmVerLabel);
		add(bootloaderLabel);
		add(serialLabel);
		add(devTypeLabel);
		add(hwLabel);
		add(stmStatusLabel);
	}

    @Override
    public void actionPerformed(ActionEvent e) {
		// Enter in the serial field expects a code of at least 19 characters whose last 19 hold a
		// serial, a date and a hardware version at fixed positions counted from the end.
		if(e.getSource() == serialField){
            System.out.println(serialField.getText());
            String strWithNumbers = serialField.getText();
            if (strWithNumbers.length() < 19) {
                JOptionPane.showMessageDialog(mainApp.frame,"Wartość pola nie jest liczbą.","Inane error",JOptionPane.ERROR_MESSAGE);
                return;
            }
            // For a 19-character input "000123" + "2401" + "ABCDE" + "1.25": serStr is "000123",
            // dateStr is "2401", hverStr is "1.25", and the five characters between the date and
            // the version are skipped. Characters before the last 19 are ignored.
            String serStr = strWithNumbers.substring(strWithNumbers.length() - 19,strWithNumbers.length() - 13);
            String hverStr = strWithNumbers.substring(strWithNumbers.length() - 4,strWithNumbers.length());
            String dateStr = strWithNumbers.substring(strWithNumbers.length() - 13,strWithNumbers.length() - 9);
            // The field keeps only the serial part, whether or not the parsing below succeeds.
            serialField.setText(serStr);

            try {
                nextSerial = Integer.parseInt(serStr);
                hwVersion = Float.parseFloat(hverStr);
                // The date is parsed only to check that it is numeric. The value sent later is the
                // original string.
                Integer.parseInt(dateStr);
            } catch (NumberFormatException er) {
                JOptionPane.showMessageDialog(mainApp.frame,"Wartość pola nie jest liczbą.","Inane error",JOptionPane.ERROR_MESSAGE);
                return;
            }

            Object[] options = {"TAK", "NIE"};
            JOptionPane optionPane = new JOptionPane("Serial:"+serStr+"\nHW:"+hverStr+"\nDate:"+dateStr+"\nZapisać?", JOptionPane.WARNING_MESSAGE, JOptionPane.YES_NO_OPTION, null, options);
            JDialog dialog = optionPane.createDialog(mainApp.frame, "Info");

            // Blocking the window close button means the dialog ends only through one of the two
            // option buttons.
            dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

            dialog.setVisible(true);

            // getValue returns the chosen option object, so only the first option, "TAK", leads to
            // sending. Choosing "NIE" changes nothing on the device.
            if("TAK".equals(optionPane.getValue())){
                mainApp.serialLink.sendSer(Integer.parseInt(serStr));
                setSerial(Integer.parseInt(serStr));
                try {
                    // Each of the three frames (serial, hardware version, date) is separated from
                    // the next by a 100 ms pause on the calling thread.
                    Thread.sleep(100);
                    setHwVersion(hwVersion);
                    // The label is updated before scaling. For "1.25" the frame becomes "HWV=125",
                    // and the mask keeps only the low 24 bits of the int.
                    hwVersion *= 100.0f;
                    mainApp.serialLink.sendFrame("HWV="+((int)hwVersion & 0x00FFFFFF));
                    Thread.sleep(100);
                    setSerialDate(Integer.parseInt(dateStr));
                    mainApp.serialLink.sendFrame("DAT=" + dateStr);

                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        }
		if(e.getSource() == okButton){
			// The OK button takes a plain number. For "41" it sends 41, shows "000041" in the
			// label and leaves 42 in the field for the next entry.
			String tmpstr = serialField.getText();

	        try {
				System.out.println(Integer.parseInt(tmpstr));
				mainApp.serialLink.sendSer(Integer.parseInt(tmpstr));
				nextSerial = Integer.parseInt(tmpstr);
				serialField.setText(""+(++nextSerial));
				setSerial(Integer.parseInt(tmpstr));
	        } catch (NumberFormatException g) {
				JOptionPane.showMessageDialog(mainApp.frame,"Wartość pola nie jest liczbą.","Inane error",JOptionPane.ERROR_MESSAGE);
	        }
		}

    	
    }

	/**
	 * Each char becomes exactly four uppercase hex digits of its UTF-16 code, so 'A' (65) gives
	 * "0041" and "Hi" gives "00480069". The inner loop re-emits each digit unchanged, and the
	 * output is always four times the input length.
	 */
	public static String encodeHex(String input) {
		StringBuilder hexString = new StringBuilder();
		for (int i = 0; i < input.length(); i++) {
			char c = input.charAt(i);
			String hex = String.format("%04X", (int) c); // Format as 4-digit hexadecimal
			for (int j = 0; j < hex.length(); j++) {
				int number = Integer.parseInt(String.valueOf(hex.charAt(j)), 16);

				String hexDigit = String.format("%X", number);

				hexString.append(hexDigit);
			}
		}
		System.out.println("New string Len ="+hexString.length());
		return hexString.toString();
	}

	public static String decodeHex(String hexString) {
		StringBuilder decodedString = new StringBuilder();
		// Reads four hex digits per char, the inverse of encodeHex. The input length must be a
		// multiple of four, or the last substring call throws StringIndexOutOfBoundsException.
		for (int i = 0; i < hexString.length(); i += 4) {
			String hex = hexString.substring(i, i + 4); // Extract 4-digit hexadecimal
			int number = Integer.parseInt(hex, 16);
			char baseCharacter = (char) number;

			decodedString.append(baseCharacter);
		}
		return decodedString.toString();
	}

	/**
	 * Used for text received already hex-encoded. Clearing the background marks the shown text as
	 * matching the device.
	 */
	public final void setEncodedText(String text){
        setInfoText(decodeHex(text));
		sendButton.setBackground(null);
	}

	public final void setInfoText(String text) {
        // setText removes and then inserts, firing two document events that this flag suppresses.
        // The counter is then set directly below instead.
        updating = true;
        infoTextArea.setText(text);
        updating = false;
		charCountLabel.setText(""+(maxLength-infoTextArea.getDocument().getLength()));
	}

	public final void setLockStatus(boolean status){
		// true shows the status word in green, false shows it in red.
		if(status){
			stmStatusLabel.setText("<html>STM32: <font color='green'>ZABLOKOWANY</font></html>");
		}else{
			stmStatusLabel.setText("<html>STM32: <font color='red'>ODBLOKOWANY</font></html>");
		}
		stmStatusLabel.invalidate();
	}


	public final void setHwVersion(float hwVer) {
		hwVersion = hwVer;
        hwLabel.setText(mainApp.translate("DevInfo.HW_Lab")+" : "+hwVersion);
        hwLabel.invalidate();
        // Also writes the value into the shared device status, so other panels see the new
        // hardware version.
        mainApp.deviceStatusPanel.status.hwVersion = hwVer;
	}

	public final void setSerial(int ser) {
		serial = ser;
        // The serial is zero-padded to six digits, so 42 is shown as "000042".
        serialLabel.setText(mainApp.translate("DevInfo.SerialNumber")+": "+ String.format("%06d", serial));
        serialLabel.invalidate();
        mainApp.deviceStatusPanel.status.serialNumber = serial;
	}
	
	public final void setBootloaderVer(int bootVer) {
		bootloaderVer = bootVer;
        bootloaderLabel.setText(mainApp.translate("DevInfo.BootloaderVer")+": "+bootloaderVer);
        bootloaderLabel.invalidate();
	}
	
	public final void setFirmVer(int firVer) {
		firmVer = firVer;
        firmVerLabel.setText(mainApp.translate("DevInfo.FirmVer")+": "+firmVer);
        firmVerLabel.invalidate();
	}

	
	public final void setSerialDate(int date) {
		serialDate = date;
        serialDateLabel.setText("/"+serialDate);
        serialDateLabel.invalidate();
	}
	
	public final void setDevType(int devT) {
		devType = devT;
		// Only 0 counts as analog ('A'). Any other value, negative ones included, is shown as
		// digital and stored as 'D'.
		if(devType == 0){//analogowe
	        devTypeLabel.setText(mainApp.translate("DevInfo.DevType")+": "+mainApp.translate("DevInfo.Analog"));
			mainApp.deviceStatusPanel.status.deviceType = 'A';
		}else{//cyfrowe
	        devTypeLabel.setText(mainApp.translate("DevInfo.DevType")+": "+mainApp.translate("DevInfo.Digital"));
			mainApp.deviceStatusPanel.status.deviceType = 'D';
		}
    	
        devTypeLabel.invalidate();
	}
}
