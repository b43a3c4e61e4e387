/*
 * Swing panel that shows the communication state as a label and a coloured square, refreshed by a
 * 2-second Swing timer. Other code in the package writes pendingState between ticks. Each tick
 * copies it into lastState, which isConnected reads. When it differs from the displayed state, the
 * tick repaints and tells the serial link about entry into the application state. The tick then
 * resets pendingState to DevNotConnected, so a connection must be reported again before every tick
 * or the panel falls back to "not connected". Painting also updates the app's reconnect button
 * text and the device-type status panel.
 */
package com.brividex;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;
import javax.swing.Timer;

/*
	Object: connectionStateIndicator
	Objective: graficky stitek s aktualnim stavem komunikace
*/

public final class ConnectionIndicator extends JPanel implements ActionListener
{
    private int                 width,height;
    private Dimension           preferredSize;
    private Font                font;
    private String     	        text;		// text v mistu k indikaci stavu
    /**
     * Written by reporters and reset by every tick, so it holds only what was reported since the
     * last tick.
     */
    ConnectionState             pendingState = ConnectionState.DevNotConnected;  // stav nahlaseny od posledniho tiku
    /**
     * State last pushed to the screen; a tick compares pendingState against it to decide whether
     * to repaint.
     */
    private ConnectionState     displayedState = ConnectionState.DevNotConnected;
    private ConnectionState 	currentState = ConnectionState.DevNotConnected;
    /**
     * Copy of pendingState taken at every tick, changed or not; isConnected answers from it.
     */
    private ConnectionState     lastState = ConnectionState.DevNotConnected;
    private app                 app;
    
   /***************************************************************
	* Constructor, sets the size and starts the timer		*
	*******************************************************/
    public ConnectionIndicator(app app)
    {
	    super();	

		// Fires actionPerformed with this timer as the source every 2000 ms on the event thread.
		timer		= new Timer(2000,this);
		
        width         = getWidth();
        height        = getWidth();
        preferredSize = new Dimension(200, 60);
        setPreferredSize(preferredSize);
        text  = "-";
        System.out.println("Create componet Width=" + width + " Height=" + height);
        timer.start();
        this.font = new Font("SansSerif", Font.PLAIN, 19);
        this.app = app;
    }


   
/******************************************************************************
	* Setting the text for free area of indecator
	*************************/
        public final void setStatusText(String txt) {
            // The text becomes the prefix before ": " in the state label drawn by paintComponent.
            text = txt;
            repaint();
        }

/******************************************************************************
	* Returns the preferred size
	*************************/
        @Override
        public final Dimension getPreferredSize() 
        { 
        return preferredSize; 
        }
        
/******************************************************************************
	* Paints the panel
	*************************/
    @Override
    protected final void paintComponent(final Graphics g)
    {
		super.paintComponent(g);

		final Graphics2D g2 = (Graphics2D) g;

		//compute for window resizing
		width  = getWidth();
		// Read on every paint so the background fill follows the panel's current size after a
		// resize.
		height = getHeight();
		
		// backround
		g2.setColor(Color.LIGHT_GRAY);
		g2.setFont(font);
		g2.fillRect(0, 0, width, height);
		g2.setColor(Color.DARK_GRAY);
		// TEXT         
    	switch (currentState) {
    		case DevNotConnected:
                g2.drawString(text + ": " + app.translate("ConnectionIndicator.NotConnected"), 30, 25);
    			g2.setColor(Color.RED);
    			app.reconnectButton.setText(app.translate("app.bComReconnect_Connect"));
                // The warning mode is set only while warningSent is false; both connected cases
                // reset it to false.
                if(!warningSent) app.deviceTypePanel.setMode(StatusPanel.StatusMode.WarNon);
    		    break;
    		  
    		case DevConApplication:
                g2.drawString(text + ": " + app.translate("ConnectionIndicator.Connected")+ " : " + app.translate("ConnectionIndicator.Application"), 30, 25);
    			g2.setColor(Color.GREEN);
    			app.reconnectButton.setText(app.translate("app.bComReconnect_Disconnect"));
                warningSent = false;
    		    break;
  			   			   		    
    		case DevConBootloader:
                g2.drawString(text + ": " + app.translate("ConnectionIndicator.Connected")+ " : " + app.translate("ConnectionIndicator.Bootloader"), 30, 25);
    			g2.setColor(Color.ORANGE);
                warningSent = false;
    		    break;
    }
    			   		    	
    // A 15x15 square at (5,12) in the colour chosen by the switch, beside the text drawn at
    // baseline 25.
    g2.fillRect(5, 12,15,15);
    
    System.out.println("Create componet Width=" + width + " Height=" + height + "X=" + this.getX()+ " Y=" + this.getY());

    }


    /******************************************************************************
	    pomocna promena pro taky nabiknuty warning
	 *************************/
    boolean warningSent = false;
    
/******************************************************************************
	    * vraci, zda bylo pri poslednim tiku nahlaseno pripojeni
	 *************************************/
    public final boolean isConnected(){
        if(lastState == ConnectionState.DevNotConnected) return false;
        return true;
    }

	 /******************************************************************************
	    * Timer tick: shows the state reported since the last tick.
	 *************************/
    Timer timer;
    
     public final void actionPerformed(final ActionEvent e)
     {
        // Only the own timer's events are handled.
        if (e.getSource() == timer) {
            lastState = pendingState;
            // Example: Application is reported during a tick window while NotConnected is shown,
            // so the states differ. The serial link is notified, and the panel turns green. If
            // nothing is reported before the next tick, pendingState is NotConnected again and the
            // panel repaints red.
            if (!displayedState.equals(pendingState)) {
                // notify the serial link that the application is connected
                if(pendingState == ConnectionState.DevConApplication) app.serialLink.onApplicationConnected();
                currentState = pendingState;
                displayedState = pendingState;
                repaint();
            }
            // reset until the next report
            pendingState = ConnectionState.DevNotConnected;
        }     
    }
     
}
