/*
 * Draws a dial for one camera channel: a gray pie arc, the "CAM" caption, seven scale labels
 * around the rim, and a colored wedge whose sweep follows the value given to setValue. setValue
 * clamps the value and repaints. paintComponent rebuilds every shape from the current panel size,
 * so the dial scales with its bounds.
 */
package com.brividex;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Arc2D;
import java.awt.geom.Point2D;

import javax.swing.JPanel;

public final class GaugePanel extends JPanel {
    private int width = 100;
    private int height = 100;
    private Dimension preferredSize;
    private Arc2D bgArc;
    private Arc2D valueArc;
    private int value;
    private int maxValue = 6000;
    private int camIndex;

    
	public GaugePanel(int cam) {
		this.camIndex = cam;
		
		// Preferred size stays 180 by 120, taken from the starting 100 by 100 fields;
		// paintComponent later overwrites those fields with the real size.
		preferredSize = new Dimension(width + 80, height + 20);
		this.value = 0;
		
	}
	
	 @Override
	 public final Dimension getPreferredSize() {
	        return preferredSize;
	 }
	 
	 @Override
	    protected final void paintComponent(Graphics g) {
	        super.paintComponent(g);
	        Graphics2D g2 = (Graphics2D) g;
	        width = this.getWidth();
	        height = this.getHeight();
	        
	        // Buid background
	        g2.setColor(Color.GRAY);
	        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
	        g2.setStroke(new BasicStroke(2));
	        // Inset 20 px on each side, the arc runs 274° counterclockwise from -47°, leaving a
	        // gap at the bottom centered on 270°.
	        bgArc = new Arc2D.Float(20, 20, width - 40, height - 40, -47, 274, Arc2D.PIE);
	        g2.fill(bgArc);
	        
            // ---------------- numbertxt -------------
            g2.setColor(Color.BLACK);
            g2.drawString("CAM"+this.camIndex, (width/2) - 15, height - 30);

            // --------------------- T I C K S ----------------------
	        double angle = 105;
	       	for (int i=0; i<7; ++i)
	       	{
	            double x, y;
	            //----------Calculate tick position
	            angle += 41.42856979370117;
	            x = bgArc.getCenterX() + polarToPoint(angle,bgArc.getHeight()/2.0+10).x;
	            y = bgArc.getCenterY() + polarToPoint(angle,bgArc.getHeight()/2.0+10).y;
	            int fontX = (int)x;
	            int fontY = (int)y;

	            String appxStr = ((i*20) - 60) + "";
	            int sw = g2.getFontMetrics().stringWidth(appxStr);
	            g2.drawString(appxStr,fontX - (sw/2),fontY+7);
	        }
            // ----------------------  V A L U E ---------------------------
	        if (value <= 0) 
	        	g2.setColor(new Color(10, 131, 26));
	        else
	        	g2.setColor(new Color(174, 3, 3));
	        
	        // The division is done in int before widening: 3000 gives 3000*135/6000 = 67 degrees.
	        float pos = value * 135 / this.maxValue;
	        // The wedge always ends at 90° (top); a positive sweep starts right of the top, and a
	        // negative one uses a negative extent and starts left of it.
	        valueArc = new Arc2D.Float(20, 20, width - 40, height - 40, 90-pos, pos, Arc2D.PIE);
	        g2.fill(valueArc);
	        
	        // -------------- O U T L I N E ------------
	        g2.setColor(Color.DARK_GRAY);
	        g2.setStroke(new BasicStroke(1));
	        g2.draw(valueArc);
	        g2.setStroke(new BasicStroke(2));
	        g2.draw(bgArc);

	 }

	 private static Point2D.Double polarToPoint(double an, double Lg){
	        double ex = Math.cos(Math.toRadians(an)) * Lg;
	        double ey = Math.sin(Math.toRadians(an)) * Lg;
	        return new Point2D.Double(ex,ey);

	    }

	 final void setValue(int v)
	 {
		// Clamping to ±6000 keeps the sweep within ±135°, inside the background arc's ends.
		if (v>this.maxValue) v = this.maxValue;
		if (v<-this.maxValue) v = -this.maxValue;
		this.value = v;
		this.repaint();
	 }
	
	
}
