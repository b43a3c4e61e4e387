/*
 * Draws a 360-degree timing chart in three stacked bands from tables held in static fields, so the
 * static create methods must run before a repaint can show any trace. Each band alternates dark
 * gray and black 60-degree sectors with a dashed line every 10 degrees. Band 0 carries the sampled
 * crank pattern and the type-0 trace. Bands 1 and 2 carry the type-1 and type-2 traces when the
 * matching settings boxes are ticked. All geometry is recomputed from the current panel size on
 * every paint.
 */
package com.brividex;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;

import javax.swing.JPanel;

public final class CrankPatternPanel extends JPanel {
	
	private int panelWidth;
	private int panelHeight;

	/**
	 * Pixel gap around and between the bands; 4*margin is taken off the width to get the chart
	 * width xTotal.
	 */
	private int margin = 15;
	private Dimension preferredSize;
	
	// Sample data
	static SampleTable crankPattern = null;
	/**
	 * Static, so every panel instance draws the same tables; null means that trace is not drawn.
	 */
	private static IntervalTable cranks1 = null;
	private static IntervalTable cranks2 = null;
	private static IntervalTable cranks0 = null;

	// Referancje 
	private app mainApp;

	/**
	 * mainApp is read during painting for its settingsPanel flags, so it and its settingsPanel
	 * must exist before the first paint.
	 */
	public CrankPatternPanel(app mainApp) {
		// Referancja do app
		this.mainApp = mainApp;		
        preferredSize = new Dimension(400, 200); 
	}
	
	/**
	 * Replaces the shared pattern table, passing total as SampleTable's first argument and rows as
	 * its second.
	 */
	public static void createCrankPattern(int rows, int total) {
		crankPattern = new SampleTable(total,rows); 
		System.out.println("Create Crank pattern=" + crankPattern.rowCount);
	}
	
    /**
     * A count of zero or less clears the table and hides its trace; otherwise a fresh table is
     * stored and the same reference returned, so later paints draw from the object the caller
     * holds.
     */
    public static IntervalTable createCrankType1(int count) {
        if (count > 0) {
        cranks1 = new IntervalTable(1,count); 
        } else {
        	cranks1 = null;
        }
		return cranks1;
	}

	/**
	 * Same rule as createCrankType1, for the band-2 trace.
	 */
	public static IntervalTable createCrankType2(int count) {
        if (count > 0) {
		cranks2 = new IntervalTable(2,count); 
        } else {
        	cranks2 = null;
        }
		return cranks2;
	}

	/**
	 * Same rule as createCrankType1, for the type-0 trace drawn in band 0.
	 */
	public static IntervalTable createCrankType0(int count) {
        if (count > 0) {
		cranks0 = new IntervalTable(0,count); 
        } else {
        	cranks0 = null;
        }
		return cranks0;
	}

	@Override
    public final Dimension getPreferredSize() {
        return preferredSize;
	}
	
	@Override
    protected final void paintComponent(Graphics g) {
        super.paintComponent(g);
        Graphics2D g2d = (Graphics2D) g;

		panelWidth = getWidth();
        panelHeight = getHeight();

        int rows = 3;
        // The three bands share the height left after 120 pixels are set aside; the int division
        // runs before the double conversion, so a 320-pixel panel gives 200/3 = 66, not 66.67.
        double bandHeight = ((panelHeight-120)/rows);
        double xTotal = panelWidth-(4*margin);
        // Band tops: with margin 15 and bandHeight 66 these are 15, 96 and 177.
        double[] ys = { margin, (2*margin)+bandHeight,
                        (3*margin)+(bandHeight*2) };
        // Starts of the three thirds of the chart; with xTotal 400 they are 15, 148.3 and 281.7.
        double[] xs = { margin, margin+(xTotal/3),
                        margin+((xTotal/6)*4) };
        double xDel = xTotal / 6;

        for (int i=0; i<rows; i++) {
            double ystart = ys[i]; 
            g2d.setColor(Color.DARK_GRAY);
            Rectangle2D rectBack = 
                new Rectangle2D.Double(margin, ystart, xTotal, bandHeight);
            g2d.fill(rectBack);

            int crankNum = 0;
            // Each third gets a black sector one sixth wide over the dark background, so the
            // colours alternate every 60 degrees.
            for (int k=0; k<3; k++) {
                double xstart = xs[k];
                g2d.setColor(Color.BLACK);
                Rectangle2D rectB = new Rectangle2D.Double(
                    xstart, ystart, xDel, bandHeight);
                g2d.fill(rectB);

                // Podpisy kątów
                g2d.setColor(Color.BLACK);
                // The start label is k*120 (0, 120, 240) and the end label is (2k+1)*60 (60, 180,
                // 300).
                g2d.drawString(String.valueOf(crankNum*120)+"\u00B0", 
                    (int)xstart-10, (int)bandHeight+(int)ystart+10);
                g2d.drawString(String.valueOf((((crankNum<<1)+1)*60))+"\u00B0", (int)xstart+(int)xDel-10, 
                        (int)bandHeight+(int)ystart+10);
                crankNum +=1;
            }
            g2d.drawString("360\u00B0", (int)xTotal+margin-10, 
            (int)bandHeight+(int)ystart+10);

            // Szares kreski pionowe
            g2d.setColor(new Color(180,180,180));
            g2d.setStroke(new BasicStroke(1F , BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0 , new float[]{3F}, 0));
            // 37 lines spaced xTotal/36 apart mark every 10 degrees, including both the 0 and 360
            // edges.
            for (int z=0; z<37; z++) {
                g2d.draw(new Line2D.Double(margin + (z*(xTotal/36)), ystart, 
                margin + (z*(xTotal/36)), ystart+bandHeight));
            }

        }

        // Crank interruptor
        g2d.setStroke(new BasicStroke(3F));
        g2d.setColor(new Color(218,166,7));
        if (crankPattern != null) {
            Path2D.Double path = new Path2D.Double();
            // One unit of the pattern's total maps to dx pixels, and each row spans rows[i][0]/10
            // units.
            double dx = xTotal / crankPattern.total;
            double ax = xs[0];
            double hs = ys[0]+5;
            double yStart1 = ys[0]+5;
            path.moveTo(xs[0], yStart1);
            if (mainApp.settingsPanel.crankTooth == 0) {
                g2d.setColor(Color.LIGHT_GRAY);
            }
            for (int i = 0; i < crankPattern.rowCount; i++) {
                double length = (dx * (crankPattern.rows[i][0] / 10.0));
                // Equals length * rows[i][1] / 100, the percentage of the row spent high; dx 10
                // and rows[i] = {100, 25} give 25 px high, then 75 px low.
                double highWidth = length / (100.0 / crankPattern.rows[i][1]);
                path.lineTo(ax+highWidth, hs);
                System.out.print("  X="+(ax+highWidth) + " Y"+hs);
                hs += (bandHeight-10);
                path.lineTo(ax+highWidth, hs);
                System.out.print("  X="+(ax+highWidth) + " Y"+hs);
                ax += highWidth;
                // With the previous step, this advances ax by the full row length, so each row
                // ends low before climbing back for the next.
                ax += ((dx * (crankPattern.rows[i][0] / 10.0)) - highWidth);
                path.lineTo(ax, hs);
                hs = yStart1;
                path.lineTo(ax, hs);
                
            }
            g2d.draw(path);
        }

        // Przebieg typu 0
        g2d.setColor(new Color(218,166,7));
        if (cranks0 != null) {
            double ay = ys[0]+5;
            double ax = xs[0];
            double bh = ay+bandHeight-15;
            double bl = ay;
            Path2D.Double path = new Path2D.Double();
            // The trace starts at the opposite of the level after the first edge, so that edge
            // always shows as a step.
            double pl = (cranks0.stateOf(0) == 0) ? bh : bl;
            path.moveTo(ax, pl );
            for (int i = 0; i < cranks0.rowCount; i++) {
                // Each angleOf value is an increment from the previous edge, and 3600 units span
                // xTotal-10 pixels; with xTotal 370, an angle of 600 moves the edge 60 px.
                double edgeX = ax + (cranks0.angleOf(i) * (xTotal-10)) / 3600;
                path.lineTo(edgeX, pl);
                // A state of 0 lifts the trace to the upper line bl, and any other state drops it
                // to bh; the path ends at the last edge.
                pl = (cranks0.stateOf(i) == 0) ? bl : bh;
                path.lineTo(edgeX, pl);
                ax = edgeX;
            }
            // The type-0 path is built either way but drawn only when crankTooth is non-zero, the
            // case in which the pattern above is not greyed out.
            if (mainApp.settingsPanel.crankTooth != 0) {
                g2d.draw(path);
            }
        }

        // Przebieg typu 1
        g2d.setColor(new Color(218,166,7));
        if (mainApp.settingsPanel.cam1UseBox.isSelected()) {
        if (cranks1 != null) {
            double ay = ys[1]+5;
            double ax = xs[0];
            double bh = ay+bandHeight-15;
            double bl = ay;
            Path2D.Double path = new Path2D.Double();
            double pl = (cranks1.stateOf(0) == 0) ? bh : bl;
            path.moveTo(ax, pl );
            for (int i = 0; i < cranks1.rowCount; i++) {
                double edgeX = ax + (cranks1.angleOf(i) * (xTotal-10)) / 3600;
                path.lineTo(edgeX, pl);
                pl = (cranks1.stateOf(i) == 0) ? bl : bh;
                path.lineTo(edgeX, pl);
                ax = edgeX;
            }
            g2d.draw(path);
        }}

        // Przebieg typu 2
        if (mainApp.settingsPanel.cam2UseBox.isSelected()) {
        if (cranks2 != null) {
            double ay = ys[2]+5;
            double ax = xs[0];
            double bh = ay+bandHeight-15;
            double bl = ay;
            Path2D.Double path = new Path2D.Double();
            double pl = (cranks2.stateOf(0) == 0) ? bh : bl;
            path.moveTo(ax, pl );
            for (int i = 0; i < cranks2.rowCount; i++) {
                double edgeX = ax + (cranks2.angleOf(i) * (xTotal-10)) / 3600;
                path.lineTo(edgeX, pl);
                pl = (cranks2.stateOf(i) == 0) ? bl : bh;
                path.lineTo(edgeX, pl);
                ax = edgeX;
            }
            g2d.draw(path);
        }}
    }

}
