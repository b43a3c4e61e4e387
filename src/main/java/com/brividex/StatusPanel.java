/*
 * Paints the whole panel as a colored banner showing the current status mode: light gray and blank
 * for WarNon, or its own color with ANALOG or DIGITAL for the other two modes. setMode stores a
 * new mode and queues a repaint only when the mode actually changes. paintComponent then reads
 * that mode to choose the background and the centered text.
 */
package com.brividex;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public final class StatusPanel extends JPanel {
	
	// Referancje 
	private app mainApp;
	
	enum StatusMode {
		WarNon, WarAnalog, WarDigtal
	}
	
	// Status analog/digital
	private StatusMode mode = StatusMode.WarNon;
	
	public StatusPanel(app mainApp) {
		// Referancja do app
		this.mainApp = mainApp;

        setPreferredSize(new Dimension(260, 750));

	}
	
	/**
	 * Setting the same mode again does nothing. A new mode queues its repaint on the Swing event
	 * thread through invokeLater.
	 */
	public final void setMode(StatusMode newMode) {
		if (mode != newMode) {
			mode = newMode;
			SwingUtilities.invokeLater(() -> {
			    repaint();
			});
		}
	}
	
	@Override
	protected final void paintComponent(Graphics g) {
        super.paintComponent(g);

        Graphics2D g2d = (Graphics2D) g;

        // Prints the panel's width and height to standard output on every repaint.
        System.out.println("w=" + getWidth() + "h=" + getHeight());

        // Kolor tła i napis
        Color backColor = Color.LIGHT_GRAY;
        // A single space keeps WarNon's banner visibly empty while still giving stringWidth a
        // value to measure.
        String msg = " ";
        switch (mode) {
        case WarNon:
            msg = " ";
            break;
        case WarAnalog:
            msg = "ANALOG";
            backColor = new Color(238, 28, 37);
            break;
        case WarDigtal:
            msg = "DIGITAL";
            backColor = new Color(0, 173, 238);
            break;
        }

        // Tekst
        Font font = new Font("Arial", Font.BOLD, 23);

        g2d.setFont(font);
        FontMetrics metrics = g2d.getFontMetrics();
        int adv = metrics.stringWidth(msg);

        g2d.setColor(backColor);
        g2d.fillRect(0, 0, getWidth(), getHeight());

        g2d.setColor(Color.BLACK);
        // The text is centered horizontally with x = (width - adv) / 2. For example, a width of
        // 260 and adv of 100 gives x = 80. The baseline stays fixed at y = 30.
        g2d.drawString(msg, (getWidth() - adv) / 2, 30);
	}
	
	
}
