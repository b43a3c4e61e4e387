/*
 * Starts and stops appending engine readings to a .dtl file chosen by the user. toggleLogging
 * stops an active session. Otherwise it opens a save dialog, adds the suffix if missing, and,
 * after confirmation, empties an existing file before enabling logging. Each logRecord call
 * appends one timestamped semicolon-separated row with six values, in the field order LogViewer
 * parses. Logging ends when the row cap is reached or a write fails.
 */
package com.brividex;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

public final class LogWriter {
	  private app app;

	   // File Max Rows
	   private final int maxRecords = 200000;

	   // Counter of actual wrote rows
	   private int recordCount;

	   // Whether records are being written
	   private boolean logging;

	   // Private Full File Path
	   private String filePath;

	   public LogWriter(app app) {
	      this.logging = false;
	      this.app = app;
	   }

	   public final boolean isLogging() {
	      return this.logging;
	   }

	   public final void toggleLogging() {
	      if (this.isLogging()) {
	         this.logging = false;
	      } else {
	         System.out.println("Start data loging");
	         // Cancelling the dialog leaves logging off, because this branch only runs when
	         // logging is already false.
	         JFileChooser fileChooser = new JFileChooser(app.settingsDir);
	         fileChooser.setDialogTitle(app.translate("DataLoggerFileWriter.chooser_RecordLogs"));
	         FileNameExtensionFilter filter = new FileNameExtensionFilter("Logger (dtl)", new String[]{"dtl", "dtl"});
	         fileChooser.setFileFilter(filter);
	         if (fileChooser.showSaveDialog(app.frame) == JFileChooser.APPROVE_OPTION) {
	            this.filePath = fileChooser.getSelectedFile().toString();
	            // Adds the suffix only when the path lacks ".dtl" anywhere, so "run" becomes
	            // "run.dtl".
	            if (!this.filePath.contains(".dtl")) {
	               this.filePath = this.filePath + ".dtl";
	            }

	            System.out.println("Create file: " + this.filePath);
	            File file = new File(this.filePath);
	            if (file.exists()) {
	               Object[] options = new Object[]{"YES", "NO"};
	               JOptionPane optionPane = new JOptionPane(app.translate("DataLoggerFileWriter.pane_OverWriteExistingFile"), JOptionPane.WARNING_MESSAGE, JOptionPane.YES_NO_OPTION, null, options);
	               JDialog dialog = optionPane.createDialog(this.app.frame, this.app.translate("DataLoggerFileWriter.pane_Logger"));
	               dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
	               dialog.setVisible(true);
	               // A closed dialog leaves no value and counts as "NO"
	               if (optionPane.getValue() == null || optionPane.getValue().equals("NO")) {
	                  this.logging = false;
	                  return;
	               }

	               try {
	                  // Opening without append and closing at once truncates the confirmed file to
	                  // zero length; a new file is created only by the first record.
	                  BufferedWriter writer = new BufferedWriter(new FileWriter(this.filePath, false));
	                  writer.close();
	               } catch (IOException e) {
	                  e.printStackTrace();
	               }
	            }
	            // The row count restarts for each session, so the cap applies per file.
	            this.recordCount = 0;
	            this.logging = true;
	         }
	      }
	   }

	   public final void logRecord(Integer rpm, Integer advanceAngle, Integer requiredAngle, Integer tps, Integer mapPressure, Integer gas) {
	      if (this.recordCount >= this.maxRecords) {
	         this.logging = false;
	      } else {
	         StringBuilder sb = new StringBuilder();
	         // The row layout is milliseconds;rpm;advance;required;tps;map;gas; with a trailing
	         // separator.
	         sb.append(System.currentTimeMillis());
	         sb.append(";");
	         sb.append(rpm.toString());
	         sb.append(";");
	         sb.append(advanceAngle.toString());
	         sb.append(";");
	         sb.append(requiredAngle.toString());
	         sb.append(";");
	         sb.append(tps.toString());
	         sb.append(";");
	         sb.append(mapPressure.toString());
	         sb.append(";");
	         sb.append(gas.toString());
	         sb.append(";");
	         String outputLine = sb.toString();

	         // The line is built on every call, but it is written only while logging is on.
	         if (this.logging) {
	            // The file is reopened in append mode for every record and closed by
	            // try-with-resources, so each row is on disk when the call returns.
	            try (BufferedWriter writer = new BufferedWriter(new FileWriter(this.filePath, true))) {
	               writer.write(outputLine);
	               writer.newLine();
	               writer.flush();
	               ++this.recordCount;
	            } catch (IOException e) {
	               e.printStackTrace();
	               // A failed write stops the session, so later calls write nothing until logging
	               // is toggled on again.
	               this.logging = false;
	            }
	         }

	      }
	   }
	}
