/*
 * Draws a horizontal gauge: a gray frame, a green fill proportional to percent, a centred voltage
 * and percent label, and the min and max voltages above the two ends, all laid out from the panel
 * size on each paint.
 */
package com.brividex;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;

public final class VoltageBarPanel extends JPanel {
	private int panelWidth;
	private int panelHeight;
	
	private Dimension preferredSize;
	
	int percent;
	
	private int maxBarWidth = 100;
	private int barHeight = 65;
	
	// Font rysowania
	private Font labelFont = new Font("Arial",Font.BOLD, 16); 
	private Font scaleFont = new Font("Arial",Font.BOLD, 12); 
	
	// Napięcia: lewe, prawe i aktualne
	private Float minVoltage;
	private Float maxVoltage;
	Float actualVoltage;
	
	public VoltageBarPanel() {
		panelWidth = 200;
		panelHeight = 50;
		
		preferredSize = new Dimension(panelWidth+50, panelHeight+50);
		
		this.percent = 0;
		
		maxVoltage = 0F;
		minVoltage = 0F;
		actualVoltage = 0F;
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
		
		// TŁO
		g2d.setColor(Color.GRAY);
  		g2d.fillRect(10, 30, panelWidth-20, 30);

		// Rysuj wypełnienie percent
		g2d.setColor(Color.GREEN);

		// The fill sits 2 px inside the frame on each side; multiplying before dividing keeps
		// precision, so width 224 at 50 percent gives 200*50/100 = 100 px.
		int barWidth = (int) (panelWidth-24) * this.percent / 100;
		g2d.setFont(labelFont);
		g2d.fillRect(12, 32, barWidth, 26);
		
		// Wypisz procent
		g2d.setColor(Color.BLACK);
		
		// String.format uses the default locale, so the decimal separator may be a comma.
		String voltageLabel = String.format("%.1fV", this.actualVoltage);
		String label = voltageLabel + " - " + percent + "%";
		int labelWidth = g2d.getFontMetrics().stringWidth(label);
		g2d.drawString(label, (panelWidth / 2) - (labelWidth / 2), 50);	
		
		// Wypisz wartość min/max nad paskiem
		g2d.setFont(scaleFont);
		g2d.drawString(String.format("%.1f V", this.minVoltage), 0, 28);
		String maxStr = String.format("%.1f V", this.maxVoltage);
		int tWidth = g2d.getFontMetrics().stringWidth(maxStr);
		// Right-aligned by subtracting the measured text width from the panel width.
		g2d.drawString(maxStr, panelWidth - tWidth, 28);
	}
	
	/**
	 * Only the two setters repaint; assigning percent or actualVoltage directly needs a separate
	 * repaint call.
	 */
	public final void setLeftVoltage(Float min) {
		this.minVoltage = min;
		repaint();
	}

	public final void setRightVoltage(Float max) {
		this.maxVoltage = max;
		repaint();
	}

}
