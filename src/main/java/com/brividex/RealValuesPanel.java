/*
 * Shows live device readings as a 15-row, two-column table painted straight onto the panel from
 * the shared DeviceState, with row captions translated once through mainApp. Below the table, two
 * GaugePanel dials and an ImagePanel sit at absolute bounds because the layout is null.
 * paintComponent reads the status fields on every repaint, so the table shows whatever DeviceState
 * holds at that moment. Mouse motion sets a hover flag for one fixed rectangle and repaints only
 * when that flag changes.
 */
package com.brividex;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JPanel;

public final class RealValuesPanel extends JPanel implements MouseListener, MouseMotionListener {

	/* *************************************************** */
    /*                    INNER CLASSES                    */
    /* *************************************************** */
	private static enum Row
    {
        RPM(0),
        GAZ(1),
        ADV_ANG(2),
        REQ_ANG(3),
        TPS_PROC(4),
        MAPSENSOR(5),
        V_BATT(6),
        REPEATER(7),
        MOVE_SELECT(8),
        LOST_SYNC(9),
        NOISE_CNT(10),
        ERROR(11),
        VERSION(12),
        VERSION_HW(13),
        SER_NUM(14);
        /**
         * A separate literal that must equal the number of constants, since paintComponent sizes
         * the grid and frame from it (15 rows × 25 = 375 px).
         */
        private static int count = 15;
        private final int index;
        Row(int i) {this.index = i;}

        public final int getIndex() {return index;}
        public static int getCount() { return count;}
        
    }

    /* ********************************************** */
    /*                     DATA                       */
    /* ********************************************** */
    private int originX = 10,
    	originY = 20,
    	width = 230;
    /**
     * Not the drawn table height (375); it only positions the gauges at y 405 and the image panel
     * at y 525.
     */
    private int height = 425;
    /**
     * Read on each paint and never written in this class.
     */
    DeviceState status;
    
    private app mainApp;
    private boolean pressed;
    private ImagePanel iconPanel;
    GaugePanel cam1Gauge, cam2Gauge;
    private boolean hovered;
    private Rectangle hoverArea;
    private Color highlightColor;
    private Font font;
    
    /*** labels ***/
    private String rpmLabel;
    private String eepErrLabel;
    private String realAngleLabel;
    private String reqAngleLabel;
    private String useMapLabel;
    private String repeaterLabel;
    private String moveSigLabel;
    private String lostSyncLabel;
    private String noiseLabel;
    private String tpsVoltLabel;
    private String tpsProcLabel;
    private String vbattLabel;
    private String gasLabel;

    private int rowHeight = 25;
    /**
     * splitX puts the column divider at x 150 (originX + splitX - 1) and starts the value fills at
     * x 151; valueOffset puts value text at x 170.
     */
    private int valueOffset, splitX;
    
    /* *********************************************** */
    /*                    METHODS                   */
    /* *********************************************** */
    final void loadLabels()
    {
        rpmLabel = mainApp.translate("RealValuesPanel.RPM_Lab");
        eepErrLabel=mainApp.translate("RealValuesPanel.EEP_err_Lab");
        realAngleLabel=mainApp.translate("RealValuesPanel.Real_Angle_Lab");
        reqAngleLabel=mainApp.translate("RealValuesPanel.Req_Angle_Lab");
        useMapLabel=mainApp.translate("RealValuesPanel.Use_Map_Lab");
        repeaterLabel=mainApp.translate("RealValuesPanel.Repeater_Lab");
        moveSigLabel=mainApp.translate("RealValuesPanel.Move_Sig_Lab");
        lostSyncLabel=mainApp.translate("RealValuesPanel.Lost_Sync_Lab");
        noiseLabel=mainApp.translate("RealValuesPanel.Noise_Lab");
        tpsVoltLabel=mainApp.translate("RealValuesPanel.TPS_V_Lab");
        tpsProcLabel=mainApp.translate("RealValuesPanel.TPS_Proc_Lab");
        vbattLabel = mainApp.translate("RealValuesPanel.Vbatt_Lab");
        gasLabel = mainApp.translate("RealValuesPanel.Gas_Lab");
    }
    
    /* *************************************************** */
    /*                    CONSTRUCTOR                      */
    /* *************************************************** */
    public RealValuesPanel(final int x, final int y, final int w, final int ht, final DeviceState status, app mainApp)
    {
        
        this.status = status;
        
        this.splitX = 141;
        this.valueOffset = splitX + 19;
        
        this.setPreferredSize(new Dimension(260, 750));

        this.mainApp = mainApp;
        loadLabels();
        this.hovered = false;
        // The hover target spans x 111 to 228 and y 126 to 149 in panel coordinates.
        this.hoverArea = new Rectangle(111, 126, width - 112, rowHeight - 1);
        this.highlightColor = new Color(79, 140, 232, 200);
        this.font = new Font("SansSerif", Font.BOLD, 16);


        cam1Gauge = new GaugePanel(1);
        cam2Gauge = new GaugePanel(2);
        // With a null layout these bounds fix placement: two 115 px squares side by side, starting
        // 10 px below the table's bottom edge at 395.
        cam1Gauge.setBounds(10 , height + originY - 40, 115, 115);
        cam2Gauge.setBounds(125, height + originY - 40, 115, 115);

        iconPanel = new ImagePanel();
        iconPanel.setBounds(10,height + 100, 230, 230);
        // Without a layout manager the setBounds calls decide where the children go; a manager
        // would move them.
        this.setLayout(null);
        this.add(cam1Gauge);
        this.add(cam2Gauge);
        this.add(iconPanel);
        this.addMouseListener(this);
        this.addMouseMotionListener(this);
    }
    
    @Override
    public final void paintComponent(Graphics g) {
        // super.paintComponent is not called; instead the whole area is filled with the background
        // color first.
        Graphics2D g2d = (Graphics2D) g;

        g2d.setFont(this.font);
        g2d.setColor(this.getBackground());
        g2d.fillRect(0, 0, this.getWidth(), this.getHeight());
        g2d.fillRect(originX, originY, width, height);
        g2d.setColor(Color.BLACK);
        // Starts at 1 so only the 14 inner separators are drawn here; drawRect below draws the
        // outer edges.
        for (int i = 1; i < Row.getCount(); i++)
        {
        	// row
        	g2d.drawLine(originX, originY+i*rowHeight, originX + width - 1, originY +i*rowHeight);
        }
        
        //vertival line
        g2d.drawLine(originX + splitX -1, originY, originX + splitX - 1, originY + Row.getCount() * rowHeight);
        
        // The frame height comes from the row count (375 px), not from height.
        g2d.drawRect(originX, originY, width-1, Row.getCount()*rowHeight);
        
        // RPM
        g2d.drawString(rpmLabel, originX + 10, originY + 20 + rowHeight * Row.RPM.getIndex());
        // RPM shows 0 while engineStopped is set, whatever rpm holds.
        g2d.drawString((status.engineStopped ? 0 : status.rpm) + "", originX + valueOffset, originY + 20 + rowHeight * Row.RPM.getIndex());

        if (status.errorCode == 0)
            g2d.setColor(Color.GREEN);
        else
            g2d.setColor(Color.RED);
        
        // Each cell fill is 88 px wide (width - splitX - 1) and rowHeight - 1 tall, starting one
        // pixel past the grid line, so the lines and frame stay visible; fills come before their
        // text so the text lands on top.
        g2d.fillRect(originX + splitX, originY + rowHeight * Row.ERROR.getIndex() + 1, width - splitX -1, rowHeight - 1 );

        // ERROR
        g2d.setColor(Color.BLACK);
        g2d.drawString(eepErrLabel, originX + 10, originY + 20 + rowHeight * Row.ERROR.getIndex());
        g2d.drawString(status.errorCode + "", originX + valueOffset, originY + 20 + rowHeight * Row.ERROR.getIndex());

        // Real Angle Ignition
        g2d.drawString(realAngleLabel, originX + 10, originY + 20 + rowHeight * Row.ADV_ANG.getIndex());
        // While stopped the float literal prints as "0.0".
        g2d.drawString((status.engineStopped ? 0f : status.advanceAngle) + " ", originX + valueOffset, originY + 20 + rowHeight * Row.ADV_ANG.getIndex());

        // Required Angle Ignition
        g2d.drawString(reqAngleLabel, originX + 10, originY + 20 + rowHeight * Row.REQ_ANG.getIndex());
        g2d.drawString(status.requiredAngle + " ", originX + valueOffset, originY + 20 + rowHeight * Row.REQ_ANG.getIndex());

        // use map ignition
        g2d.setColor(Color.RED);
        
        if (status.repeaterOn) g2d.setColor(Color.GREEN); else g2d.setColor(Color.RED);
        
        g2d.fillRect(originX + splitX, originY + rowHeight * Row.REPEATER.getIndex() + 1, width - splitX -1, rowHeight - 1);
        g2d.setColor(Color.BLACK);
        g2d.drawString(repeaterLabel, originX + 10, originY + 20 + rowHeight * Row.REPEATER.getIndex());
        if (status.repeaterOn)
            g2d.drawString("ON", originX + valueOffset, originY + 20 + rowHeight * Row.REPEATER.getIndex());
        else
            g2d.drawString("OFF", originX + valueOffset, originY + 20 + rowHeight * Row.REPEATER.getIndex());

        // lost syn
        g2d.drawString(lostSyncLabel, originX + 10, originY + 20 + rowHeight * Row.LOST_SYNC.getIndex());
        g2d.drawString(status.lostSyncCount + "", originX + valueOffset, originY + 20 + rowHeight * Row.LOST_SYNC.getIndex());

        // noise count
        g2d.drawString(noiseLabel, originX + 10, originY + 20 + rowHeight * Row.NOISE_CNT.getIndex());
        g2d.drawString(status.noiseCount + "", originX + valueOffset, originY + 20 + rowHeight * Row.NOISE_CNT.getIndex());


        // TPS[%]
        g2d.drawString(tpsProcLabel, originX + 10, originY + 20 + rowHeight * Row.TPS_PROC.getIndex());
        g2d.drawString(status.tpsPercent + "%", originX + valueOffset, originY + 20 + rowHeight * Row.TPS_PROC.getIndex());

        // MAP Value in bar unit
        g2d.drawString("MAP[bar]", originX + 10, originY + 20 + rowHeight * Row.MAPSENSOR.getIndex());
        // Dividing by 100 shows bar, so 101 displays as 1.01.
        g2d.drawString(status.mapPressure/100f + "", originX + valueOffset, originY + 20 + rowHeight * Row.MAPSENSOR.getIndex());
        
        // Vbatt [V]
        g2d.drawString(vbattLabel, originX + 10, originY + 20 + rowHeight * Row.V_BATT.getIndex());
        // %.2f follows the default locale, so the decimal separator may be a comma.
        g2d.drawString(String.format("%.2f", status.batteryVoltage) + "", originX + valueOffset, originY + 20 + rowHeight * Row.V_BATT.getIndex());
        
        // GASOLINE
        g2d.drawString(gasLabel, originX + 10, originY + 20 + rowHeight * Row.GAZ.getIndex());
        // The gas cell is green with "ON" when gasOn is set, red with "OFF" otherwise.
        if (status.gasOn)
        {
        	g2d.setColor(Color.GREEN);
        	g2d.fillRect(originX + splitX, originY + rowHeight * Row.GAZ.getIndex() + 1, width - splitX -1, rowHeight - 1);
        	g2d.setColor(Color.BLACK);
            g2d.drawString("ON", originX + valueOffset, originY + 20 + rowHeight * Row.GAZ.getIndex());
        }
        else
        {
        	g2d.setColor(Color.RED);
        	g2d.fillRect(originX + splitX, originY + rowHeight * Row.GAZ.getIndex() + 1, width - splitX -1, rowHeight - 1);
        	g2d.setColor(Color.BLACK);
            g2d.drawString("OFF", originX + valueOffset, originY + 20 + rowHeight * Row.GAZ.getIndex());
        }

        // ------------------------ VERSION --------------------------
		if (mainApp.firmwareCheckDialog.updateRequested)
		{
			// The blue fill marks a pending firmware update flagged by firmwareCheckDialog.
			g2d.setColor(new Color(17, 130, 204));
			g2d.fillRect(originX + splitX, originY + rowHeight * Row.VERSION.getIndex() + 1, width - splitX -1, rowHeight - 1);
		}
		g2d.setColor(Color.BLACK);
        g2d.drawString("VER SW", originX + 10, originY + 20 + rowHeight * Row.VERSION.getIndex());
        // The version pair is drawn only when swBuild is non-zero; the caption is drawn in every
        // case.
        if (status.swBuild != 0)
        	g2d.drawString(status.swVersion + " / " + status.swBuild, originX + valueOffset, originY + 20 + rowHeight * Row.VERSION.getIndex());
        
        // ------------------------ VERSION HW-------------------------
        g2d.drawString("VER HW", originX + 10, originY + 20 + rowHeight * Row.VERSION_HW.getIndex());
        // The hardware pair is drawn only when hwVersion is non-zero.
        if (status.hwVersion !=0 )
        	g2d.drawString(status.hwVersion + " / " + status.hwBuild, originX + valueOffset, originY + 20 + rowHeight * Row.VERSION_HW.getIndex());

        // ------------------------ SERIAL NUM --------------------------
        g2d.drawString("S/N", originX + 10, originY + 20 + rowHeight * Row.SER_NUM.getIndex());
        // Zero-padded to six digits, so 42 shows as 000042; 0 leaves the cell empty.
        if (status.serialNumber != 0)
        	g2d.drawString(String.format("%06d", status.serialNumber), originX + valueOffset, originY + 20 + rowHeight * Row.SER_NUM.getIndex());

        // ------------------------ MODE --------------------------
        g2d.drawString(moveSigLabel, originX + 10, originY + 20 + rowHeight * Row.MOVE_SELECT.getIndex());
        // 0 leaves the mode cell empty, and a value matching none of the three OutputMode
        // constants also draws nothing in the cell.
        if(status.outputMode!=0){
            switch(status.outputMode){
                case OutputMode.ON:
                    g2d.setColor(Color.GREEN);
                    g2d.fillRect(originX + splitX, originY + rowHeight * Row.MOVE_SELECT.getIndex() + 1, width - splitX -1, rowHeight - 1);
                    g2d.setColor(Color.BLACK);
                    g2d.drawString("ON", originX + valueOffset, originY + 20 + rowHeight * Row.MOVE_SELECT.getIndex());
                    break;
                case OutputMode.OFF:
                    g2d.setColor(Color.RED);
                    g2d.fillRect(originX + splitX, originY + rowHeight * Row.MOVE_SELECT.getIndex() + 1, width - splitX -1, rowHeight - 1);
                    g2d.setColor(Color.BLACK);
                    g2d.drawString("OFF", originX + valueOffset, originY + 20 + rowHeight * Row.MOVE_SELECT.getIndex());
                    break;
                case OutputMode.AUTO:
                    g2d.setColor(Color.ORANGE);
                    g2d.fillRect(originX + splitX, originY + rowHeight * Row.MOVE_SELECT.getIndex() + 1, width - splitX -1, rowHeight - 1);
                    g2d.setColor(Color.BLACK);
                    g2d.drawString("AUTO", originX + valueOffset, originY + 20 + rowHeight * Row.MOVE_SELECT.getIndex());
                    break;
            }
        }
    }

    public final void mouseDragged(MouseEvent event) {
    }

    public final void mouseMoved(MouseEvent event) {
        // Repaints only when the pointer crosses the edge of hoverArea, not on every move inside
        // it.
        if (hoverArea.contains(event.getX(), event.getY()))
        {
            if (!hovered) {
                hovered = true;
                this.repaint();
            }
        } else if (hovered) {
            hovered = false;
            this.repaint();
        }
    }

    public final void mouseClicked(MouseEvent event) {
        if (pressed && hovered) {
        }

    }

    public final void mouseEntered(MouseEvent event) {
    }

    public final void mouseExited(MouseEvent event) {
        // Leaving the panel clears both flags so the next entry starts unhovered.
        hovered = false;
        pressed = false;
        this.repaint();
    }

    public final void mousePressed(MouseEvent event) {
    }


    public final void mouseReleased(MouseEvent event) {
    }
}
