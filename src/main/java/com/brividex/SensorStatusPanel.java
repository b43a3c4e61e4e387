/*
 * Shows a one-line GND_SENS status in a small bordered box, with a ? button that opens a help
 * dialog. applyStatus switches between three looks: OK in green without the button, ERROR in red
 * with the button, and HIDDEN with no label, button or border. The panel starts hidden. A click on
 * the button comes back to actionPerformed, which fills the dialog with translated help text and
 * shows it near the main frame.
 */
package com.brividex;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * <h2>SensorStatusPanel</h2>
 * This class shows the GND_SENS status, with a help button on error
 */
@SuppressWarnings("serial")
public final class SensorStatusPanel extends JPanel implements ActionListener
{
	/**
	 * Error panel status: all ok, error and hidden
	 */
	static final class Status
	{
		/**
		 * These are the values accepted by applyStatus; any other value leaves the panel
		 * unchanged.
		 */
		public static final int OK = 1;
		public static final int ERROR = 2;
		public static final int HIDDEN = 3;
	}
// ____________________________________________________________________________________________________________________________________
	/**
	 * Reference to the main application
	 */
	private app mainApp;
// ____________________________________________________________________________________________________________________________________
	/**
	 * Button help dialog activator
	 */
	private JButton helpButton;
// ____________________________________________________________________________________________________________________________________
	/**
	 * Info text
	 */
	private JLabel statusLabel;
// ____________________________________________________________________________________________________________________________________
	/**
	 * Help dialog
	 */
	private HelpDialog helpDialog;
// ____________________________________________________________________________________________________________________________________
	/**
	 * Constructor class, initializes buttons, labels and the help dialog
	 */
	public SensorStatusPanel(app reference)
	{
		mainApp = reference;
		helpButton = new JButton("?");
		// Explicit bounds are needed because the layout is set to null below; the 62 px button
		// fills the rest of the 212 px panel after the 150 px label.
		helpButton.setBounds(150, 0, 62, 30);
		helpButton.setFont(new Font("Arial", Font.BOLD, 16));
		helpButton.addActionListener(this);
		setPreferredSize(new Dimension(212, 30));
		setSize(new Dimension(212, 30));
		setLayout(null);
// ____________________________________________________________________________________________________________________________________
		statusLabel = new JLabel();
		statusLabel.setFont((new Font("Arial", Font.BOLD, 14)));
		// The dialog is built once here and reused on every help click.
		helpDialog = new HelpDialog(mainApp);
// ____________________________________________________________________________________________________________________________________
		statusLabel.setVisible(true);
		statusLabel.setHorizontalAlignment(SwingConstants.CENTER);
		statusLabel.setVerticalAlignment(SwingConstants.CENTER);
		setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY, 2));
		statusLabel.setBounds(0, 0, 150, 30);
		// This runs before the components are added, so the panel starts with the label and button
		// hidden and no border.
		applyStatus(Status.HIDDEN);
		add(statusLabel);
		add(helpButton);
	}
// ____________________________________________________________________________________________________________________________________
	/**
	 * Sets status
	 * 
	 * @param i: status index
	 */
	final void applyStatus(int i)
	{
		switch(i)
		{
			case Status.OK:
			{
				statusLabel.setForeground(new Color(67, 143, 77));
				statusLabel.setText("GND_SENS" + " - " + "OK");
				helpButton.setVisible(false);
				statusLabel.setVisible(true);
				setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY, 2));
				break;
			}
			case Status.ERROR:
			{
				statusLabel.setForeground(Color.RED);
				statusLabel.setText("GND_SENS" + " - " + "ERR!");
				statusLabel.setVisible(true);
				helpButton.setVisible(true);
				setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY, 2));
				break;
			}
			case Status.HIDDEN:
			{
				// The label keeps its text and color from the previous state; only its visibility
				// changes.
				statusLabel.setVisible(false);
				
				helpButton.setVisible(false);
				setBorder(null);
				break;
			}
		}
	}
// ____________________________________________________________________________________________________________________________________
	/**
	 * Action performed method
	 */
	@Override
	public final void actionPerformed(ActionEvent e)
	{
		if(e.getSource() == helpButton)
		{
			helpDialog.helpText.setText(mainApp.translate("PWR_Sens_HelpInfo.HelpInfo"));
			helpDialog.setLocationRelativeTo(mainApp.frame);
			// pack sizes the dialog to the help text; the width is then raised to at least 400 px
			// while the packed height is kept.
			helpDialog.pack();
			if(helpDialog.getWidth() < 400)
			{
				helpDialog.setSize(400,helpDialog.getHeight());
			}
			helpDialog.setVisible(true);
		}
	}
}
