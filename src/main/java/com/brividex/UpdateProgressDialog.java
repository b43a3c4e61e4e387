/*
 * Shows a dialog owned by the main frame with a translated title and info label, a progress bar
 * along the bottom and an Abort button on the right. The dialog makes itself visible as soon as it
 * is constructed. The window's close button does nothing, so Abort is its only built-in action,
 * and it calls abort on the main application's firmware updater.
 */
package com.brividex;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

public final class UpdateProgressDialog extends JDialog implements ActionListener {
	/**
	 * Left package-visible; setStringPainted makes the bar draw its progress text.
	 */
	JProgressBar progressBar;
	
	// Etykieta informacyjna
	private JLabel infoLabel;
	
	// button
	private JButton abortButton;
	
	// APP
	private app mainApp;


	
	public UpdateProgressDialog(app mainApp) {
		super(mainApp.frame);
		
        this.mainApp = mainApp;

        progressBar = new JProgressBar();
        progressBar.setStringPainted(true);
        
        setTitle(mainApp.translate("UpdateDialogProgress.Tittle"));
        setSize(300, 100);
        
        this.setLayout(new BorderLayout());
        
        this.add(progressBar, BorderLayout.PAGE_END);
        this.infoLabel = new JLabel(mainApp.translate("UpdateDialogProgress.InfoLabel"));
        this.add(this.infoLabel, BorderLayout.CENTER);
        // Closing the window from its title bar is ignored, so the dialog stays open until other
        // code closes it.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        setLocationRelativeTo(mainApp.frame);
        
        // Button ABORT		
  		this.abortButton = new JButton(mainApp.translate("UpdateDialogProgress.Abort"));
  		this.abortButton.addActionListener(this);

        this.add(this.abortButton, BorderLayout.EAST);
	
        this.setVisible(true);	
	}
	

	
	@Override
	public final void actionPerformed(ActionEvent e) {
		if (e.getSource() == this.abortButton) {
			this.mainApp.firmwareUpdater.abort();
		}
	}
}
