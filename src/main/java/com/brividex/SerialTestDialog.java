/*
 * Searches the serial ports for a device that answers. Each second pollTimer calls
 * actionPerformed, which advances a TestState machine. OPEN_PORT tries the current port,
 * TEST_CONNECTION waits for responses, CLOSE_PORT moves to the next port, and IDDLE stops polling.
 * The states read and write the fields of mainApp.reconnectDialog, not the dialog whose timer
 * called them. Closing the window stops both pollTimer and serialLink's timer.
 */
package com.brividex;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.Timer;

public final class SerialTestDialog extends JDialog implements ActionListener {

    /* ************************************************ */
    /*                 INNER CLASSES                    */
    /* ************************************************ */       
    enum TestState {
        /**
         * Returns itself after stopping the timer, so any later tick leaves the state unchanged.
         */
        IDDLE           { @Override final TestState step(app mainApp) {  mainApp.reconnectDialog.pollTimer.stop(); return IDDLE; }},
        OPEN_PORT       { @Override final TestState step(app mainApp) {
                                // Past the last port nothing has answered, so the exit button
                                // replaces the progress bar and a no-device message is shown; with
                                // an empty list this happens on the first tick.
                                if (mainApp.reconnectDialog.portIndex >= mainApp.reconnectDialog.ports.length)
                                {
                                    System.out.println("End of Serial test");
                                    mainApp.reconnectDialog.exitButton.setVisible(true);
                                    mainApp.reconnectDialog.progressBar.setVisible(false);
                                    mainApp.reconnectDialog.statusLabel.setText(mainApp.translate("SerialCommSelector.TestingComLabel_NoDevice"));
                                    return TestState.IDDLE;
                                }
                                else
                                {
                                    mainApp.reconnectDialog.statusLabel.setText(mainApp.reconnectDialog.ports[mainApp.reconnectDialog.portIndex]);
                                    if (mainApp.serialLink.openPort(mainApp.reconnectDialog.ports[mainApp.reconnectDialog.portIndex]))
                                    {
                                        System.out.println("Port: "+mainApp.reconnectDialog.ports[mainApp.reconnectDialog.portIndex] + "Tesetd!");
                                        mainApp.reconnectDialog.connTries = 0;
                                        // Counters are reset after each successful open so replies
                                        // counted for an earlier port do not carry over.
                                        mainApp.serialLink.responseCount = 0;
                                        mainApp.serialLink.responseFlag = 0;
                                        return TEST_CONNECTION;
                                    }
                                    else 
                                    {
                                        System.out.println("Port: "+mainApp.reconnectDialog.ports[mainApp.reconnectDialog.portIndex] + "USED!");
                                        // A port that fails to open is skipped, and the next tick
                                        // tries the following one.
                                        mainApp.reconnectDialog.portIndex++;
                                        return OPEN_PORT;
                                    }
                                }
            }
        },
        TEST_CONNECTION { @Override final TestState step(app mainApp) {
                                System.out.println("Testing conn."+mainApp.reconnectDialog.connTries);
                                // Post-increment: ticks seeing connTries 0 and 1 just wait, and
                                // the third TEST_CONNECTION tick checks responseCount, about three
                                // seconds after the port opened.
                                if(mainApp.reconnectDialog.connTries++>1) {
                                    System.out.println("Testing conn1."+mainApp.serialLink.responseCount);
                                    // Any response ends the search: the dialog is hidden and the
                                    // port is left open.
                                    if (mainApp.serialLink.responseCount > 0) { System.out.println("Open port.");mainApp.reconnectDialog.setVisible(false);return TestState.IDDLE; }
                                    else
                                        return CLOSE_PORT;
                                }
                                return TEST_CONNECTION;
                            }
        },
        /**
         * The port is closed before the index advances, so each one is released before the next is
         * opened.
         */
        CLOSE_PORT      { @Override final TestState step(app mainApp) { mainApp.serialLink.closePort(); mainApp.reconnectDialog.portIndex++; System.out.println("CP"+mainApp.reconnectDialog.portIndex);return OPEN_PORT; }};
        
        abstract TestState step(app mainApp);
    }
    
    /* *************************************** */
    /*               D A T A                   */
    /* *************************************** */    
    app mainApp;
    private TestState state;
	JProgressBar progressBar;
	Timer pollTimer;
	int connTries;
	JLabel statusLabel;
    JButton exitButton;
    String[] ports;
    int portIndex;
    
    /* **************************************************** */
    /*                   CONSTRUCTOR                        */
    /* **************************************************** */
    public SerialTestDialog(app mainApp) {
        // This constructor makes a non-modal dialog owned by the frame, so setVisible below
        // returns at once and the timer is started right after.
        super(mainApp.frame);
        this.mainApp = mainApp;
    	
        this.setPreferredSize(new Dimension(400,200));
        // The size is set before the exit button's bounds are computed, so getWidth() gives 400
        // and the button sits at x 150.
        this.setSize(new Dimension(400,200));
        this.setLayout(null);
        // The port list is read once, here.
        this.ports = mainApp.serialLink.listPorts();
        statusLabel = new JLabel();
        statusLabel.setBounds(20,50,200,30);
        exitButton = new JButton(this.mainApp.translate("SerialCommSelector.ExitButton"));
        exitButton.setBounds(this.getWidth()/2-50,100,100,30);
        exitButton.addActionListener(this);
 
        if(this.ports.length > 0){
            progressBar = new JProgressBar(0, 100);
            this.add(progressBar);
            this.statusLabel.setText(this.ports[portIndex]);
            if(this.ports.length == 1){
                this.progressBar.setValue(50);
            }
            else{
                this.progressBar.setValue(0);
            }
            this.exitButton.setVisible(false);
        }
        else{
            // not added to the dialog, so it stays hidden
            progressBar = new JProgressBar(0, 100);
            this.statusLabel.setText(this.mainApp.translate("SerialCommSelector.TestingComLabel_NoComPort"));
            this.exitButton.setVisible(true);
        }

        this.progressBar.setBounds(20, 100, 340, 30);
        this.progressBar.setValue(0);
        // portIndex already defaults to 0, so the earlier ports[portIndex] read the first port.
        this.portIndex = 0;
        this.pollTimer = new Timer(1000, this);
        this.setTitle(this.mainApp.translate("SerialCommSelector."));
        this.setLocationRelativeTo(this.mainApp.frame);
        this.add(exitButton);
        this.add(statusLabel);
        this.setVisible(true);
        this.addWindowListener(new WindowListener(){

            @Override
            public void windowOpened(WindowEvent e) {
            }

            @Override
            public void windowClosing(WindowEvent e) {
                System.out.println("Przerwij wyszukiwanie");
                pollTimer.stop();
                mainApp.serialLink.timer.stop();
            }

            @Override
            public void windowClosed(WindowEvent e) {
                
            }

            @Override
            public void windowIconified(WindowEvent e) {
                
            }

            @Override
            public void windowDeiconified(WindowEvent e) {
                
            }

            @Override
            public void windowActivated(WindowEvent e) {
                
            }

            @Override
            public void windowDeactivated(WindowEvent e) {
                
            }
        });

        // OPEN_PORT first runs on the first tick, one second after start.
        this.state = TestState.OPEN_PORT;
        this.pollTimer.start();
    }
	
    /* ********************************* */
    /* METHODS                           */
    /* ********************************* */
    @Override
    public final void actionPerformed(ActionEvent ev){

        if(ev.getSource() == this.pollTimer){
            this.state=this.state.step(mainApp);

            // Progress is the share of ports already passed: 4 ports with portIndex 1 give 25;
            // with no ports 0.0/0 is NaN, which casts to 0.
            int percent = (int) ((double) this.portIndex / this.ports.length * 100);
        
            // With a single port the bar starts at 50 and reaches 100 once that port is passed:
            // portIndex 1 gives 50 + 100/2.
            if (this.ports.length == 1) percent = 50 + percent/2;
        
            this.progressBar.setValue(percent);

        }
        
        if(ev.getSource() == this.exitButton){
            this.setVisible(false);
        }
	}

}
