/*
 * Panel with a fixed top bar holding an open button and a file-name label, and a center area
 * showing a LogViewer for a chosen .dtl file. Each approved choice removes any earlier viewer,
 * builds a new one from the file's path, updates the label and lays the panel out again.
 */
package com.brividex;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.filechooser.FileNameExtensionFilter;

/*
    Class: LogFilePanel
	- contain log viewer
 */

public final class LogFilePanel extends JPanel
{
	// deklarace
	app app;
	private JPanel topPanel;
	JButton openButton;
	LogViewer logView = null;
	JLabel fileNameLabel;
	File selectedFile = null;
	
	// konstruktor
	public LogFilePanel(com.brividex.app Papp){
		app = Papp;
		
		setLayout(new BorderLayout());
		
		
		// top panel
	 	topPanel = new JPanel();
		// With a null layout the children are placed only by their setBounds calls, and the
		// preferred size keeps the bar 40 pixels tall at the top of the BorderLayout.
		topPanel.setLayout(null);
		topPanel.setPreferredSize(new Dimension(400, 40));
	 	
		// open button
	 	openButton = new JButton(app.translate("DL_Panel.OpenLogFile_BUTT"));
	 	openButton.setBounds(10,10,100,20);
	 	openButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e){
  
            	// setup the dialog
                JFileChooser fileChooser = new JFileChooser(app.settingsDir);
                FileNameExtensionFilter filter = new FileNameExtensionFilter("Loger (dtl)", "dtl", "dtl");
                fileChooser.setFileFilter(filter);
                fileChooser.setDialogTitle(app.translate("DL_Panel.chooser_OpenLogFile"));
                
                int returnValue = fileChooser.showOpenDialog(app.frame);
                if(returnValue == JFileChooser.APPROVE_OPTION){
                	// Removing the old viewer first keeps only one viewer as a child of the panel.
                	if(logView!=null) remove(logView);
                	selectedFile = fileChooser.getSelectedFile();
                	logView = new LogViewer(app, fileChooser.getSelectedFile().toString());
                	add(logView, BorderLayout.CENTER);
                	fileNameLabel.setText(app.translate("DL_Panel.FileName") +selectedFile.getName());
                	// Components added to a visible panel are not laid out until revalidate, and
                	// repaint then draws the new viewer.
                	revalidate();
                	repaint();
                }
            }
        });
	 	// The label is created before any click can run the listener, so the listener's
	 	// fileNameLabel is already set when it is used.
	 	fileNameLabel = new JLabel (app.translate("DL_Panel.FileName"));
	 	fileNameLabel.setFont(new Font("SansSerif", Font.BOLD, 16));
	 	fileNameLabel.setBounds(140, 10, 270, 20);
	 	
	 	topPanel.add(openButton);
	 	topPanel.add(fileNameLabel);
	 	add(topPanel, BorderLayout.PAGE_START);
	}
}
