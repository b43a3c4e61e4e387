/*
 * Draws a dial on a 250° open arc from -35°, with a yellow arc, a needle and labels 0 to 100
 * showing the reading maxValue - value, so value holds the remaining part. The stored 0 is
 * inverted to 100 in the constructor, which reads as 0.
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

/*
Speed meter: a 250° arc starting at -35°, scale 0..100
*/
public final class SpeedGauge extends JPanel
{
    private int       			width,height;
    private Dimension 			preferredSize;
    private Arc2D    			arc;
    int 						value ;
    int 						maxValue = 100;
    
    /**
     * Constructor, sets the default size
     */
    public SpeedGauge()
    {
	    super();
	    width         = 200;
	    height        = 200;
	    preferredSize = new Dimension(width + 50, height+50);
	    value         = 0;
	    value = maxValue - value;
    }

    /**
     * Returns the preferred size
    */
    @Override
    public final Dimension getPreferredSize() 		{ return preferredSize; }

    /**
     * Paints the panel
     */
    @Override
    protected final void paintComponent(final Graphics g)
    {
		super.paintComponent(g);
	
		final Graphics2D g2 = (Graphics2D) g;
	
		width  = getWidth();
		height = getHeight();
	
		g2.setColor(Color.GRAY);
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setStroke(new BasicStroke(10f));

		arc = new Arc2D.Float(10, 10, width-20, height-20, -35, 250, Arc2D.OPEN);
		g2.draw(arc);
		
		g2.setStroke(new BasicStroke(8f));
		g2.setColor((new Color(252, 235, 20, 200)));
		// Integer division happens before the float conversion: value 33 gives 8250/100 = 82. The
		// yellow arc then starts at 47° and spans 168°, ending at 215°, which is the 0 end of the
		// scale.
		float a = ((value*250)/maxValue);
		arc = new Arc2D.Float(10, 10, width-20, height-20, -35+a , 250-a , Arc2D.OPEN);
		g2.draw(arc);		
		
		// Needle
		g2.setColor((new Color(194, 154, 78, 200)));
		g2.setStroke(new BasicStroke(3f));
		// computePoint measures angles clockwise on screen, because y grows downward. So 147 + a
		// runs from the lower left at reading 0 (a = 0) clockwise to 397° at reading 100.
		a = ((maxValue-value)*250/maxValue);
		double dx = arc.getCenterX()+computePoint(147+a, arc.getHeight()/2).x ;
	    double dy = arc.getCenterY()+computePoint(147+a, arc.getHeight()/2).y ;
	    g2.drawLine((int) arc.getCenterX(), (int) arc.getCenterY(), (int) dx,(int) dy);
	    g2.drawOval((int) arc.getCenterX()-3,(int) arc.getCenterY()-3, 6, 6);
	    
	    // Label and dial
		g2.setColor(Color.BLACK);
		double as = 90 + 25;
		for(int i=0; i<11;i++) {
			// The first label (0) lands at 140.9° and the eleventh (100) at 400°, that is 40°. The
			// labels sit 18 px inside the arc radius, and the -7/+4 offsets roughly centre the
			// text on each point.
			as+=25.909090042114258;
		    dx = arc.getCenterX()+computePoint(as, arc.getHeight()/2-18).x ;
		    dy = arc.getCenterY()+computePoint(as, arc.getHeight()/2-18).y ;
		    g2.drawString(""+ i*10, (int)dx-7, (int)dy+4);
			}


    }

    
    private static Point2D.Double computePoint(final double angle, final double radius) 
    {
        final double x = Math.cos(Math.toRadians(angle)) * radius;
        final double y = Math.sin(Math.toRadians(angle)) * radius;
        return new Point2D.Double(x, y);
    }    
}
