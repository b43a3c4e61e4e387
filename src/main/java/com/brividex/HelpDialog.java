/*
 * Builds a non-resizable, always-on-top dialog showing a translated help message in a read-only,
 * borderless text area inside a padded panel. The constructor fetches the text through the app
 * reference's translate method, packs the window, enforces a minimum width, and leaves the dialog
 * hidden so the caller must make it visible.
 */
package com.brividex;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextArea;

@SuppressWarnings("serial")
public final class HelpDialog extends JDialog
{
	app mainApp;
// ____________________________________________________________________________________________________________________________________
	/**
	 * Text that will contain the help message
	 */
	JTextArea helpText;
// ____________________________________________________________________________________________________________________________________
	/**
	 * Help message to be displayed
	 */
	private String helpMessage;
// ____________________________________________________________________________________________________________________________________
	public HelpDialog(app reference)
	{
		mainApp = reference;
		helpMessage = mainApp.translate("PWR_Sens_HelpInfo.HelpInfo");
		helpText = new JTextArea(helpMessage);
		// Read-only and unfocusable, so the help text can neither be edited nor take keyboard
		// focus.
		helpText.setEditable(false);
		helpText.setOpaque(false);
		helpText.setFocusable(false);
		helpText.setBorder(null);
		helpText.setFont(new Font("SansSerif", Font.PLAIN, 16));
		helpText.setMargin(new Insets(5, 30, 5, 10));
// ____________________________________________________________________________________________________________________________________
		// Create a panel holding the help text with margins
		JPanel helpPanel = new JPanel(new BorderLayout());
		helpPanel.setOpaque(false);
		helpPanel.setBorder(BorderFactory.createEmptyBorder(5, 30, 5, 10));
		helpPanel.add(helpText, BorderLayout.CENTER);
		add(helpPanel, BorderLayout.CENTER);
		setLayout(new BorderLayout());
		add(helpPanel, BorderLayout.CENTER);
		setTitle("GND_SENS");
		setResizable(false);
		pack();
		setAlwaysOnTop(true);
		// Pack sizes the window to its text, so a short message could give a narrow dialog; a
		// packed width of 250 becomes 400 while the packed height is kept.
		if(getWidth() < 400)
		{
			setSize(400,getHeight());
		}
		setVisible(false);
	}
}
