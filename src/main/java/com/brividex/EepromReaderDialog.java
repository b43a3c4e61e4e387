/*
 * Dialog that drives two EEPROM transfers over mainApp.serialLink and shows progress for them. For
 * reading, the device's Intel HEX records come in through processHexLine, one call per line, and
 * are checked, added to hexContent, and written to outputPath after the record at address 32704.
 * For writing, startEepromWrite checks a header line in a .w2e file, then a worker thread sends
 * 512 lines and waits for acknowledge() after each one. timeoutTimer reports a read stalled for 2
 * s, and finishTimer sends a start command 2 s after a write ends. Closing the window interrupts
 * the worker and sends an abort.
 */
package com.brividex;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.filechooser.FileNameExtensionFilter;

public final class EepromReaderDialog extends JDialog implements ActionListener {
    app mainApp;
    String outputPath;
    private BlockingQueue<String> lineQueue;
    JProgressBar progressBar;
    private JLabel statusLabel;
    String hexContent;
    /**
     * Restarted by every received HEX line, so it fires only after 2000 ms with no line.
     */
    Timer timeoutTimer;
    private Timer finishTimer;
    /**
     * A new latch is created for each line sent. It is volatile so that acknowledge, called from
     * another thread, counts down the latch the worker is waiting on now.
     */
    private volatile CountDownLatch ackLatch;
    private BufferedReader reader;
    Thread worker;

    public EepromReaderDialog(app a) {
        super(a.frame);
        mainApp = a;
        lineQueue = new LinkedBlockingQueue<>();

        statusLabel = new JLabel();
        statusLabel.setBounds(20, 20, 360, 20);
        Font font = new Font("SansSerif", Font.BOLD, 20);
        statusLabel.setFont(font);
        this.setPreferredSize(new Dimension(400, 150));
        this.setSize(new Dimension(400, 150));
        setLayout(null);
        setTitle(a.translate("EepromReader.tittle_EEPROMread"));
        // 32704 is the address of the last expected read record, so during reading the bar tracks
        // the address directly. Writing resets the maximum to 511.
        progressBar = new JProgressBar(0, 32704);
        progressBar.setBounds(20, 60, 340, 30);
        add(progressBar);

        statusLabel.setText("");
        statusLabel.setHorizontalAlignment(SwingConstants.CENTER);

        add(statusLabel);
        // Inicjalizacja bufora do przechowywania zawartości pliku Intel HEX

        hexContent = "";
        setVisible(false);
        setLocationRelativeTo(a.frame);
        setIconImage(a.frame.getIconImage());
        // Both timers notify this dialog, and actionPerformed tells them apart by event source.
        timeoutTimer = new Timer(2000, this);
        finishTimer = new Timer(2000, this);

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                System.out.println("Close Dialog");
                if (worker != null) {
                    // Interrupting wakes the worker's await with InterruptedException, which sends
                    // it down the error path. The abort is sent whether a read or a write is
                    // running.
                    worker.interrupt();
                }
                mainApp.serialLink.sendEepromAbort();
            }

            public void windowClosed(WindowEvent e) {
                System.out.println("Close Dialog2");
            }
        });
    }

    /**
     * Field shared with the worker: true after one missed ACK, so the next loop pass resends the
     * same line and does not read a new one.
     */
    private boolean retrying = false;

    public final void startEepromWrite() {
        System.out.println("Start Writnig eeprom");
        JFileChooser fileChooser = new JFileChooser(mainApp.settingsDir);
        FileNameExtensionFilter filter = new FileNameExtensionFilter("EEP (w2e)", "w2e", "w2e");

        fileChooser.setFileFilter(filter);
        fileChooser.setDialogTitle(mainApp.translate("EepromReader.chooser_OpenEEPRM"));
        int userSelection = fileChooser.showOpenDialog(this.mainApp.frame);

        if (userSelection == JFileChooser.APPROVE_OPTION) {
            try {
                reader = new BufferedReader(new FileReader(fileChooser.getSelectedFile().toString()));
                String firstLine = reader.readLine();  // Wczytaj pierwszą linię pliku
                System.out.println(firstLine);
                // The first line must contain "<EPVE>digits<FWVE>digits". Only the first match is
                // used and the rest of the line is ignored.
                Pattern pattern = Pattern.compile("<EPVE>(\\d+)<FWVE>(\\d+)");
                Matcher matcher = pattern.matcher(firstLine);
                if (matcher.find()) {
                    int epve = Integer.parseInt(matcher.group(1));
                    int fwve = Integer.parseInt(matcher.group(2));

                    System.out.println("EPVE: " + epve);
                    System.out.println("FWVE: " + fwve);
                    if (epve != mainApp.deviceStatusPanel.status.eepromVersion) {
                        JOptionPane.showMessageDialog(mainApp.frame, mainApp.translate("EepromReader.MsgDialog_IncorrectEepFile") + epve + mainApp.translate("EepromReader.MsgDialog_Supported") + mainApp.deviceStatusPanel.status.eepromVersion, "EEPROM Error", JOptionPane.ERROR_MESSAGE);
                        reader.close();
                        return;
                    }
                    // Only the thousands part of the firmware version has to match: 2015 and 2999
                    // both give 2 and are accepted, while 3001 against 2015 is rejected.
                    if ((fwve / 1000) != (mainApp.deviceStatusPanel.status.firmVersion / 1000)) {
                        JOptionPane.showMessageDialog(mainApp.frame, mainApp.translate("EepromReader.MsgDialog_IncorrectFrimVer") + "  " + fwve, mainApp.translate("EepromReader.MsgDialog_EEpromError"), JOptionPane.ERROR_MESSAGE);
                        reader.close();
                        return;
                    }
                } else {
                    System.out.println("Nie udało się dopasować wzorca.");
                    JOptionPane.showMessageDialog(mainApp.frame, mainApp.translate("EepromReader.MsgDialog_EepromFileerror"), mainApp.translate("EepromReader.MsgDialog_EEpromError"), JOptionPane.ERROR_MESSAGE);
                    reader.close();
                    return;
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                JOptionPane.showMessageDialog(mainApp.frame, ex.getMessage(), mainApp.translate("EepromReader.MsgDialog_EEpromError"), JOptionPane.ERROR_MESSAGE);
                return;
            }

            worker = new Thread(() -> {
                String line = null;
                boolean wasError = false;
                int lineCount = 0;
                // Exactly 512 lines after the header are sent. A shorter file hits EOF and ends as
                // an error.
                while (lineCount < 512) {
                    final int linesDone = lineCount;
                    SwingUtilities.invokeLater(() -> {
                        // For 255 lines done the label shows 255*100/511 = 49%.
                        statusLabel.setText(mainApp.translate("EepromReader.InfoLabel_Transfer") + "( " + linesDone * 100 / 511 + "% )");
                        progressBar.setValue(linesDone);
                    });
                    ackLatch = new CountDownLatch(1);

                    try {
                        // A fresh write starts with line null, so it always reads a line even if
                        // retrying is still set.
                        if (!retrying || line == null) {
                            line = reader.readLine();  // Wczytaj następną linię pliku
                            if (line == null) {
                                throw new EOFException();  // plik krótszy niż 512 linii
                            }
                        }
                        mainApp.serialLink.sendFrame("EEPWLN=" + line);
                        // Each line gets 100 ms for its ACK. The first timeout resends the same
                        // line, and a second timeout in a row on that line aborts the write with
                        // an error.
                        boolean ok = ackLatch.await(100, TimeUnit.MILLISECONDS);
                        if (ok) {
                            retrying = false;
                            lineCount++;
                            line = null;
                        } else {
                            if (!retrying) {
                                retrying = true;
                                System.out.println("REPEAT!!!!!");
                            } else {
                                wasError = true;
                                SwingUtilities.invokeLater(() -> {
                                    this.setVisible(false);

                                    JOptionPane.showMessageDialog(mainApp.frame, "Write process interrupted", "EEPROM Error", JOptionPane.ERROR_MESSAGE);
                                });

                                break;
                            }
                        }
                    } catch (InterruptedException | IOException e) {
                        wasError = true;
                        SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(mainApp.frame, "Write process interrupted", "EEPROM Error", JOptionPane.ERROR_MESSAGE));
                        // Sets the interrupt flag again so the thread's interrupted state is kept
                        // after catching the exception.
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
                final boolean written = !wasError;
                SwingUtilities.invokeLater(() -> {
                    this.setLocationRelativeTo(mainApp.frame);

                    this.setVisible(false);
                    if (written) {
                        showResultDialog(mainApp.translate("EepromReader.Dialog_EEPromWrite"), mainApp.translate("EepromReader.Dialog_WriteOK"));
                    }
                });
                // When the loop ends, successful or not, finishTimer sends the start command 2 s
                // later.
                finishTimer.start();
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            });
            setTitle(mainApp.translate("EepromReader.tittle_EEPROMWrite"));
            worker.start();
            // Set after the worker has started, while the worker pushes progress through
            // invokeLater.
            progressBar.setMaximum(511);
            progressBar.setValue(0);
            setVisible(true);

        }
    }

    /**
     * Releases the worker waiting on the current latch. An ACK that comes after the 100 ms wait
     * counts down a latch nobody is waiting on.
     */
    public final void acknowledge() {
        ackLatch.countDown();  // Funkcja do wywołania po otrzymaniu ACK
    }

    public final void processHexLine(String line) {
        int recordLength;
        int address;
        int recordType;
        String data;
        int checksum;

        // Any received line, valid or not, restarts the 2 s timeout.
        timeoutTimer.restart();


        if (!line.startsWith(":")) {
            System.out.println("Niepoprawny format HEX.");
            mainApp.serialLink.sendEepromAbort();
            return;
        }

        String record = line.substring(1);  // Usuń dwukropek
        // Record layout after the colon: two hex digits of length, four of address, two of type,
        // 2*length of data, two of checksum. A line shorter than this makes substring or parseInt
        // throw.
        recordLength = Integer.parseInt(record.substring(0, 2), 16);
        address = Integer.parseInt(record.substring(2, 6), 16);
        recordType = Integer.parseInt(record.substring(6, 8), 16);
        data = record.substring(8, 8 + 2 * recordLength);
        checksum = Integer.parseInt(record.substring(8 + 2 * recordLength, 8 + 2 * recordLength + 2), 16);

        int sum = 0;
        // Sums every byte except the checksum and takes the two's complement of the low byte. For
        // ":0300300002337A1E" the bytes add up to 0xE2 and the result is 0x1E, which matches.
        for (int i = 0; i < record.length() - 2; i += 2) {
            sum += Integer.parseInt(record.substring(i, i + 2), 16);
        }
        sum = (~sum + 1) & 0xFF;

		// The bar moves to the record address before the checksum check, so it advances even for a
		// rejected line.
		progressBar.setValue(address);
		if (checksum != sum) {
            System.out.println("Niepoprawna suma kontrolna HEX.");
            mainApp.serialLink.sendEepromAbort();
			return;
		}
		// For address 16352 the label shows 50%.
		statusLabel.setText(mainApp.translate("EepromReader.InfoLabel_Transfer")+"( " + Integer.toString(100 * address / 32704)+"% )");
		statusLabel.invalidate();
        
        // Przechowaj zawartość linii w buforze
        hexContent += line;
        hexContent += '\n';
        
		// Only a record with exactly address 32704 ends the read. That record is stored, and then
		// the standard end-of-file record ":00000001FF" is added.
		if(address == 32704){
			timeoutTimer.stop();
			// Dodaj końcową linię na podstawie zapisu HEX
			hexContent += ":00000001FF";
			hexContent += '\n';

			this.setVisible(false);
			showResultDialog(mainApp.translate("EepromReader.Dialog_EEPROMRead"), mainApp.translate("EepromReader.Dialog_ReadOK"));

			// Zapisz zawartość bufora do pliku w nowym wątku
			new Thread(() -> {
				// Overwrites outputPath (append is false) on a separate thread, so the result
				// dialog is not held up by file output.
				try (BufferedWriter writer = new BufferedWriter(new FileWriter(outputPath, false))) {
					writer.write(hexContent);
					writer.newLine();
					writer.flush();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}).start();
		}
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        if (e.getSource() == timeoutTimer) {
            timeoutTimer.stop();
            JOptionPane.showMessageDialog(mainApp.frame, "Read process interrupted", "EEPROM Error", JOptionPane.ERROR_MESSAGE);
        }
        // Swing timers repeat by default, so stopping it here sends the start command only once.
        if (e.getSource() == finishTimer) {
            mainApp.serialLink.sendStart();
            finishTimer.stop();
        }
    }

    private void showResultDialog(String title, String message) {
        JOptionPane optionPane = new JOptionPane(message, JOptionPane.INFORMATION_MESSAGE);
        JDialog dialog = optionPane.createDialog(mainApp.frame, title);
        // Non-modal, so the code that called this keeps running while the message is shown.
        dialog.setModal(false);  // Nieblokujący dialog
        dialog.setVisible(true);
    }
}
