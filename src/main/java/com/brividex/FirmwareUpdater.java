/*
 * Sends a HEX firmware file line by line over the serial link as a state machine on its own
 * thread, and launch allows one updater at a time. The constructor picks the file, opens it and
 * starts the thread. run then calls runStep repeatedly while holding this object's monitor, and
 * the wait calls inside the steps release it for up to the current timeout. Each command goes
 * through sendCommand, which records the id and counter that the response must echo. WAIT_ACK
 * checks them and moves on to nextState, returnState or FAIL, and the run ends with a success or
 * failure dialog.
 */
package com.brividex;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.filechooser.FileNameExtensionFilter;

public final class FirmwareUpdater extends Thread {
    private BufferedReader reader;
    private File file;
    private boolean running;
    boolean finished;
    private int bytesRead;
    private JProgressBar progressBar;
    private UpdateStep state;
    private UpdateStep nextState;
    private UpdateStep returnState;
    private app mainApp;
    private UpdateProgressDialog dialog;
    /**
     * message.id is assigned from these same fields, so the == checks in sendCommand match them by
     * reference.
     */
    private Integer cmdGoBolo;
    private Integer cmdErase;
    private Integer cmdWrite;
    private Integer cmdVerify;
    private Integer cmdEraseGoBolo;
    private Integer counter;
    private UpdateMessage message;
    private UpdateHeader request;
    /**
     * WAIT_ACK reads its ack, count and id after each wait, and sendCommand resets ack to 0 before
     * every send.
     */
    UpdateHeader response;
    private boolean looping;
    /**
     * Volatile because abort writes it from another thread while run reads it between steps.
     */
    private volatile boolean abortRequested;
    private static FirmwareUpdater instance;
    /**
     * Set only when the constructor actually starts the thread; launch uses it to drop an updater
     * that never started.
     */
    private static boolean started = false;
    private int timeout;
    private String lastLine;
    private int retries;
    private int maxRetries;
    private String okMessage;
    private String failTitle;
    private String failMessage;
    /**
     * Static and set by launch. With it set, the go-bootloader step gets a longer timeout, and
     * SUCCESS may restore defaults.
     */
    private static boolean eraseFlag;
    private static int boloOption;

    /**
     * dialog and progressBar are set before openFile, which sets the bar's maximum. An approved
     * chooser with no serial connection starts nothing, so started stays false and launch discards
     * the object. A given fileName skips both the chooser and the connection check.
     */
    private FirmwareUpdater(app mainApp, String fileName) {
        cmdGoBolo = 5;
        cmdErase = 2;
        cmdWrite = 3;
        cmdVerify = 4;
        cmdEraseGoBolo = 1;
        finished = false;
        maxRetries = 3;
        state = UpdateStep.IDLE;
        nextState = UpdateStep.FAIL;
        running = false;
        message = new UpdateMessage();
        request = new UpdateHeader();
        response = new UpdateHeader();
        looping = true;
        abortRequested = false;
        timeout = 1000;
        retries = 0;
        counter = 0;
        this.mainApp = mainApp;
        okMessage = this.mainApp.translate("Update.DialogOkMsg");
        failTitle = this.mainApp.translate("Update.DialogFailTittle");
        failMessage = this.mainApp.translate("Update.DialogFailMsg");
        if (fileName == null) {
            JFileChooser fileChooser = new JFileChooser("Firmware");
            FileNameExtensionFilter filter = new FileNameExtensionFilter("Update file (HEX)", new String[] { "hex" , "hex" });
            fileChooser.setFileFilter(filter);
            fileChooser.setDialogTitle(this.mainApp.translate("App.FileChooser_updateTittle"));
            int returnVal = fileChooser.showOpenDialog(this.mainApp.frame);
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                if (this.mainApp.statusBar.isConnected()) {
                    this.dialog = new UpdateProgressDialog(mainApp);
                    this.progressBar = this.dialog.progressBar;
                    this.openFile(fileChooser.getSelectedFile().getAbsolutePath());
                    System.out.println(fileChooser.getSelectedFile().getAbsolutePath());
                    started = true;
                    this.start();
                }
            }
            else {
                started = false;
            }
        }
        else {
            this.dialog = new UpdateProgressDialog(mainApp);
            this.progressBar = this.dialog.progressBar;
            this.openFile("Firmware/" + fileName);
            started = true;
            this.start();
        }
    }

    /**
     * The options are stored even when an updater already exists, so they also affect that
     * updater's later steps. Returns the existing or new updater, or null when nothing was
     * started.
     */
    public static FirmwareUpdater launch(app mainApp, boolean erase, int opcja, String fileName) {
        FirmwareUpdater.boloOption = opcja;
        FirmwareUpdater.eraseFlag = erase;
        if (instance == null) {
            started = false;
            instance = new FirmwareUpdater(mainApp, fileName);
            if (!started) {
                instance = null;
            }
        }
        return instance;
    }

    /**
     * counter is bumped after sending, so every frame, a resend included, carries a new count. The
     * two go-to-bootloader commands pause 50 ms and stop the DTR timer before sending.
     */
    private void sendCommand() {
        this.request.count = this.counter;
        this.request.id = this.message.id;
        if (this.message.id == this.cmdGoBolo || this.message.id == this.cmdEraseGoBolo) {
            try {
                Thread.sleep(50L);
            }
            catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            System.out.println("Stop DTR Timer");
            this.mainApp.serialLink.dtrTimer.stop();
        }
        // Clears any earlier acknowledgement, so a stale one cannot satisfy the next WAIT_ACK.
        this.response.ack = 0;
        this.mainApp.serialLink.sendFrame("UPD=" + this.message.toString());
        ++this.counter;
    }

    private void openFile(String fileName) {
        try {
            this.file = new File(fileName);
            this.reader = new BufferedReader(new FileReader(fileName));
            System.out.println("File " + fileName + " Size = " + this.file.length());
            this.progressBar.setMaximum((int)this.file.length());
            this.state = UpdateStep.GO_BOOTLOADER;
            this.bytesRead = 0;
        }
        catch (IOException ex) {
            ex.printStackTrace();
            // The thread is started even after this failure, so run goes straight to the FAIL
            // dialog.
            this.state = UpdateStep.FAIL;
        }
    }

    /**
     * Runs one state and returns false only after SUCCESS or FAIL, which ends the loop in run. It
     * must run while holding this object's monitor, as run does, because the wait calls require
     * it.
     */
    private boolean runStep() {
        boolean fetch = true;
        switch (this.state) {
            case GO_BOOTLOADER: {
                // Erase-and-bootloader gets 6000 ms to settle and the plain command 1000 ms; WAIT
                // then moves to ERASE without checking any acknowledgement.
                if (FirmwareUpdater.eraseFlag) {
                    System.out.println("EEP ERASE andGo to bolo...");
                    this.message.id = this.cmdEraseGoBolo;
                    this.message.count = this.counter;
                    this.message.payload = "-";
                    this.timeout = 6000;
                }
                else {
                    System.out.println("Go to bolo...");
                    this.message.id = this.cmdGoBolo;
                    this.message.count = this.counter;
                    this.message.payload = "-";
                    this.timeout = 1000;
                }
                this.sendCommand();
                this.state = UpdateStep.WAIT;
                this.nextState = UpdateStep.ERASE;
                // IDLE as returnState means there is no retry path, so a missing acknowledgement
                // becomes FAIL.
                this.returnState = UpdateStep.IDLE;
                break;
            }
            case ERASE: {
                try {
                    // Fixed 1 s pause before erasing; the erase acknowledgement is then given up
                    // to 10 s.
                    this.wait(1000L);
                }
                catch (InterruptedException ex2) {
                    ex2.printStackTrace();
                }
                System.out.println("Flash erase start.");
                this.message.id = this.cmdErase;
                this.message.count = this.counter;
                this.message.payload = "-";
                this.sendCommand();
                this.timeout = 10000;
                this.state = UpdateStep.WAIT_ACK;
                this.nextState = UpdateStep.WRITE;
                this.returnState = UpdateStep.IDLE;
                break;
            }
            case WRITE: {
                try {
                    final String line = this.reader.readLine();
                    // At end of file the reader is closed and verification starts; the later close
                    // in run then has no effect.
                    if (line == null) {
                        System.out.println("Go to Ver");
                        this.state = UpdateStep.VERIFY;
                        this.reader.close();
                        break;
                    }
                    // Two are added per line for the line ending, so progress tracks the file
                    // length; a 43-character line adds 45.
                    this.bytesRead += line.length();
                    this.bytesRead += 2;
                    this.message.id = this.cmdWrite;
                    this.message.count = this.counter;
                    this.message.payload = line;
                    // Lines of four characters or fewer are not sent; the state stays WRITE, so
                    // the next step reads the following line.
                    if (line.length() <= 4) {
                        break;
                    }
                    this.sendCommand();
                    this.progressBar.setValue(this.bytesRead);
                    this.progressBar.repaint();
                    this.timeout = 1000;
                    this.lastLine = line;
                    this.state = UpdateStep.WAIT_ACK;
                    this.nextState = UpdateStep.WRITE;
                    // A failed acknowledgement goes to WRITE_RETRY, which resends lastLine;
                    // retries restarts at 0 for each new line.
                    this.returnState = UpdateStep.WRITE_RETRY;
                    this.retries = 0;
                    break;
                }
                catch (IOException ex3) {
                    ex3.printStackTrace();
                    break;
                }
            }
            case WRITE_RETRY: {
                // Post-increment: the checks at 0, 1, 2 and 3 allow four resends, and the fifth
                // failure (retries 4) ends in FAIL.
                if (this.retries++ > 3) {
                    this.state = UpdateStep.FAIL;
                    break;
                }
                this.message.id = this.cmdWrite;
                this.message.count = this.counter;
                this.message.payload = this.lastLine;
                this.state = UpdateStep.WAIT_ACK;
                this.nextState = UpdateStep.WRITE;
                this.returnState = UpdateStep.WRITE_RETRY;
                this.sendCommand();
                break;
            }
            case WAIT: {
                try {
                    // Waits the full timeout unless a notify on this object ends it early. If
                    // interrupted, the state is unchanged and the step repeats.
                    this.wait(this.timeout);
                    this.state = this.nextState;
                }
                catch (InterruptedException ex2) {
                    ex2.printStackTrace();
                }
                break;
            }
            case WAIT_ACK: {
                try {
                    this.wait(this.timeout);
                    // A response counts only if ack is non-zero and its count and id equal those
                    // recorded by sendCommand; an early wake-up with no matching response is
                    // handled like a timeout.
                    if (this.response.ack != 0 && this.response.count == this.request.count && this.response.id == this.request.id) {
                        this.state = this.nextState;
                    }
                    else if (this.returnState == UpdateStep.IDLE) {
                        this.state = UpdateStep.FAIL;
                    }
                    else {
                        System.out.println("UPDATE REPEAT WRITE!!!!");
                        this.state = this.returnState;
                    }
                }
                catch (InterruptedException ex2) {
                    ex2.printStackTrace();
                }
                break;
            }
            case VERIFY: {
                System.out.println("Veryfi start.");
                this.message.id = this.cmdVerify;
                this.message.count = this.counter;
                this.message.payload = "-";
                this.sendCommand();
                this.timeout = 1000;
                this.state = UpdateStep.WAIT_ACK;
                this.nextState = UpdateStep.SUCCESS;
                this.returnState = UpdateStep.IDLE;
                break;
            }
            case SUCCESS: {
                // After an erase with a bolo option below 3, the device is sent three commands
                // with short pauses between them, and the local map tables are reset to defaults.
                if (FirmwareUpdater.boloOption < 3 && FirmwareUpdater.eraseFlag) {
                    System.out.println("Przywr\u00f3\u0107 default - opcja rantunkowa Bolo =" + FirmwareUpdater.boloOption);
                    try {
                        this.wait(1000L);
                    }
                    catch (InterruptedException ex2) {
                        ex2.printStackTrace();
                    }
                    this.mainApp.serialLink.sendGasHigh();
                    try {
                        this.wait(100L);
                    }
                    catch (InterruptedException ex2) {
                        ex2.printStackTrace();
                    }
                    this.mainApp.serialLink.sendMove("AUTO");
                    try {
                        this.wait(100L);
                    }
                    catch (InterruptedException ex2) {
                        ex2.printStackTrace();
                    }
                    this.mainApp.serialLink.sendRmapUse();
                    try {
                        this.wait(100L);
                    }
                    catch (InterruptedException ex2) {
                        ex2.printStackTrace();
                    }
                    this.mainApp.mapTables.loadDefaults();
                    this.mainApp.mapTables.repaint();
                }
                // The modal message blocks this thread until closed, so run hides the progress
                // dialog only after that.
                JOptionPane.showMessageDialog(this.mainApp.frame, this.okMessage);
                this.mainApp.serialLink.dtrSentCount = 0;
                System.out.println("End succes!!!");
                fetch = false;
                break;
            }
            case FAIL: {
                JOptionPane.showMessageDialog(this.mainApp.frame, this.failMessage, this.failTitle, JOptionPane.ERROR_MESSAGE);
                System.out.println("End fail!!!");
                fetch = false;
                break;
            }
            // IDLE and any other state do nothing and keep the loop running.
            default: {
                break;
            }
        }
        return fetch;
    }

    @Override
    public final void run() {
        // The monitor is held for the whole loop and released only inside wait, so other threads
        // can enter blocks synchronized on this object only while a step is waiting.
        synchronized (this) {
            this.running = true;
            while (this.looping && !this.abortRequested) {
                this.looping = this.runStep();
            }
            this.running = false;
        }
        // Runs on every ending, including an abort in the middle of writing.
        try {
            if (this.reader != null) {
                this.reader.close();
            }
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        this.dialog.setVisible(false);
        // Clears the instance so launch can create a new updater.
        FirmwareUpdater.instance = null;
    }

    /**
     * The flag is seen only between steps, so a step already waiting (up to 10 s in ERASE)
     * finishes first. instance is cleared at once, so launch can create a new updater before this
     * thread ends.
     */
    public final void abort() {
        this.abortRequested = true;
        FirmwareUpdater.instance = null;
    }
}
