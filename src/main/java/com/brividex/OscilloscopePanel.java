/*
 * Plots five engine channels as scrolling traces over a grid whose vertical range follows a
 * slider. Each add method shifts its channel's buffer one slot toward the end and writes the new
 * value, offset by half the full scale, at index 0, then asks for a repaint. paintComponent maps
 * each buffer index to an x position from the left edge of the plot and each stored value to a y
 * position from the top. The slider listener rewrites every stored value when the full scale
 * changes, so the half-scale offset stays consistent. One ActionListener serves the record button
 * and the timers, telling them apart by event source.
 */
package com.brividex;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * <h2>OscilloscopePanel</h2>
 * This class contains the Oscilloscope object for plotting the logged parameters.
 */
@SuppressWarnings("serial")
public final class OscilloscopePanel extends JPanel implements ActionListener
{
	/**
	 * Current size of the panel
	 */
	private int panelWidth, panelHeight;
// ____________________________________________________________________________________________________________________________________	
	/**
	 * Oscilloscope panel preferred size
	 */
	private Dimension preferredSize;
// ____________________________________________________________________________________________________________________________________	
	/**
	 * Number of samples kept in each buffer
	 */
	private int bufferSize = 200;
// ____________________________________________________________________________________________________________________________________	
	/**
	 * Top value of the vertical scale, in thousands
	 */
	private int gridMax = 100;
// ____________________________________________________________________________________________________________________________________	
	/**
	 * Timer for the sinusoidal test wave; not created by this class
	 */
	private Timer sampleTimer;
// ____________________________________________________________________________________________________________________________________
	/**
	 * Number of lines in vertical direction
	 */
	private int tickCount = 10;
// ____________________________________________________________________________________________________________________________________
	/**
	 * Vertical full scale of the plot
	 */
	int fullScale;
// ____________________________________________________________________________________________________________________________________
	/**
	 * Pending sample counter (unused)
	 */
	private int pendingCount = 0;
// ____________________________________________________________________________________________________________________________________
	/**
	 * Number of samples plotted so far (initially zero)
	 */
	private int sampleCount = 0;
// ____________________________________________________________________________________________________________________________________
	/**
	 * Buffer containing the incoming data to be plotted
	 */
	private double[] buffer, rpmBuffer, tpsBuffer, mapBuffer, advBuffer, reqBuffer;
// ____________________________________________________________________________________________________________________________________
	/**
	 * Vertical slider for scaling the oscilloscope diagram
	 */
	JSlider scaleSlider;
// ____________________________________________________________________________________________________________________________________
	/**
	 * Default color of the sinusoidal wave
	 */
	private Color sineColor;
// ____________________________________________________________________________________________________________________________________
	/**
	 * Phase of the sinusoidal wave
	 */
	private int phase = 0;
// ____________________________________________________________________________________________________________________________________
	/**
	 * Phase step of the sinusoidal wave
	 */
	private int phaseStep;
// ____________________________________________________________________________________________________________________________________
	/**
	 * Checkboxes for turning channels on and off
	 */
	private JCheckBox reqBox, advBox, rpmBox, tpsBox, mapBox;
// ____________________________________________________________________________________________________________________________________
	/**
	 * Button toggling the log recording
	 */
	private JButton recordButton;
// ____________________________________________________________________________________________________________________________________
	/**
	 * Left offset of the labels on the scale
	 */
	private int labelX = 5;
// ____________________________________________________________________________________________________________________________________
	/**
	 * Label divisor
	 */
	private int labelDivisor = 1;
// ____________________________________________________________________________________________________________________________________
	/**
	 * Grid divisions (such as the divisions on the vertical axis)
	 */
	private int gridDivisions = 10;
// ____________________________________________________________________________________________________________________________________
	/**
	 * TPS color
	 */
	private Color tpsColor;
	private Color rpmColor;
	private Color mapColor;
	private Color advColor;
	private Color reqColor;
// ____________________________________________________________________________________________________________________________________
	/**
	 * Timer toggling the blink state every 500 ms
	 */
	private Timer repaintTimer;
// ____________________________________________________________________________________________________________________________________
	/**
	 * Blink state, toggled by the timer
	 */
	private boolean blinkState;
// ____________________________________________________________________________________________________________________________________
	/**
	 * Reference to the main application
	 */
	private app mainApp;

// ____________________________________________________________________________________________________________________________________
	/**
	 * Oscilloscope graphics panel constructor
	 * 
	 * @param preferredHeight : not used, the preferred size is fixed
	 * @param reference       : reference to the "app" class
	 */
	public OscilloscopePanel(int preferredHeight, app reference)
	{
		// The app reference supplies the palette colors, the log writer and the translated button
		// text, so it must not be null.
		mainApp = reference;
		// Fixed at 400 by 200 and returned by getPreferredSize; the preferredHeight argument plays
		// no part.
		preferredSize = new Dimension(400, 200);
		this.panelWidth = getWidth();
		this.panelHeight = getHeight();
		// Degrees the test wave advances per tick; actionPerformed wraps the phase back to this
		// value once it passes 360.
		phaseStep = 10;
		advBox = new JCheckBox("ADV Ang[°]");
		reqBox = new JCheckBox("REQ Ang[°]");
		rpmBox = new JCheckBox("RPM [x1000]");
		tpsBox = new JCheckBox("TPS [V]");
		mapBox = new JCheckBox("MAP [V]");
		recordButton = new JButton("REC");

		// The panel itself handles the click, toggling logging in actionPerformed.
		recordButton.addActionListener(this);

		// RPM, TPS and MAP take their colors from the shared palette, while ADV and REQ use fixed
		// colors.
		rpmColor = mainApp.colorPalette.redColor;
		tpsColor = mainApp.colorPalette.greenColor;
		mapColor = mainApp.colorPalette.blueColor;
		advColor = new Color(90, 196, 4);
		reqColor = new Color(204, 209, 5);

		// Every channel starts selected; paintComponent draws a trace only while its box is
		// ticked.
		reqBox.setSelected(true);
		rpmBox.setSelected(true);
		tpsBox.setSelected(true);
		mapBox.setSelected(true);
		advBox.setSelected(true);

		sineColor = new Color(177, 100, 22);
		// Starting vertical range of 40000 counts from top to bottom; the first slider change
		// replaces it with a value between 5000 and 20000.
		fullScale = 40000;

		// A slider value v gives a full scale of 20000 - 1000 v, so 0 is the widest range and 15
		// the narrowest.
		scaleSlider = new JSlider(JSlider.VERTICAL, 0, 15, 0);

		// Fires every 500 ms into actionPerformed, which only flips blinkState for this source.
		repaintTimer = new Timer(500, this);
		repaintTimer.start();

		scaleSlider.addChangeListener(new ChangeListener()
		{
			@Override
			public final void stateChanged(ChangeEvent event)
			{
				// Example: a slider value of 5 gives 20000 - 5000 = 15000.
				int scale = 20 * 1000 - scaleSlider.getValue() * 1000;
				// stored samples carry the old half-scale offset
				for (double[] samples : new double[][] { tpsBuffer, rpmBuffer, advBuffer, mapBuffer, reqBuffer })
					for (int i = 0; i < bufferSize; i++)
						samples[i] += (scale - fullScale) / 2;
				// The stored samples have already been shifted by (scale - fullScale) / 2, so the
				// new scale takes effect only after that shift. Going from 20000 to 15000 lowers
				// each stored value by 2500, so a zero sample stored as 10000 becomes 7500, again
				// the middle of the new range.
				fullScale = scale;
				repaint();
			}
		});

		// These overwrite the field initializers; paintComponent recomputes gridMax and
		// gridDivisions from fullScale on each paint.
		gridMax = 1000;
		labelX = 5;
		labelDivisor = 1;
		gridDivisions = 10;

		// Added under the panel's layout manager; paintComponent also sets their bounds along the
		// bottom edge.
		add(recordButton);
		add(advBox);
		add(rpmBox);
		add(tpsBox);
		add(mapBox);
		add(reqBox);

		// All six buffers hold bufferSize (200) zero-filled values and must exist before the first
		// add call or paint; index 0 always holds the newest sample.
		buffer = new double[bufferSize];
		mapBuffer = new double[bufferSize];
		rpmBuffer = new double[bufferSize];
		tpsBuffer = new double[bufferSize];
		advBuffer = new double[bufferSize];
		reqBuffer = new double[bufferSize];
	}

// ____________________________________________________________________________________________________________________________________
	/**
	 * preferred size getter
	 */
	@Override
	public final Dimension getPreferredSize()
	{
		return preferredSize;
	}

// ____________________________________________________________________________________________________________________________________
	/**
	 * Paint component

	 * @param g : graphical component
	 */
	@Override
	protected final void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		Graphics2D g2 = (Graphics2D) g;
		this.panelWidth = getWidth();
		this.panelHeight = getHeight();
		// The plot rectangle starts at (40, 10) and leaves 60 px on each axis for the labels, the
		// slider and the control row, so a 400 by 200 panel gets a 340 by 140 plot.
		double sizeX = this.panelWidth - 60.0D;
		double sizeY = this.panelHeight - 60.0D;

		// The controls are placed on every paint, 30 to 35 px above the bottom edge, so they
		// follow panel resizes.
		recordButton.setBounds(510, getHeight() - 35, 70, 30);
		rpmBox.setBounds(10, getHeight() - 30, 100, 20);
		tpsBox.setBounds(130, getHeight() - 30, 100, 20);
		advBox.setBounds(230, getHeight() - 30, 100, 20);
		reqBox.setBounds(330, getHeight() - 30, 100, 20);
		mapBox.setBounds(430, getHeight() - 30, 100, 20);

		scaleSlider.setBounds(20, 10, 20, (int) sizeY);
		g2.setColor(Color.DARK_GRAY);
		g2.fillRect(40, 10, (int) sizeX, (int) sizeY);
		// Grid values are in thousands: a full scale of 20000 gives gridMax 20 and 20 horizontal
		// divisions, so vStep is 1.
		gridMax = fullScale / 1000;
		int lineSpacing = 10;

		gridDivisions = fullScale / 1000;

		// Ten vertical lines are drawn at equal x spacing from the plot's left edge; the right
		// edge gets none, since i stops at 9.
		for (int i = 0; i < lineSpacing; i++)
		{
			g2.setColor(new Color(129, 163, 160, 100));
			g2.draw(new Line2D.Double(40.0D + i * sizeX / lineSpacing, 10.0D, 40.0D + i * sizeX / lineSpacing, sizeY + 10.0D));
		}

		// gridDivisions + 1 horizontal lines cover both the top and the bottom edge.
		for (int i = 0; i < gridDivisions + 1; i++)
		{
			g2.setColor(new Color(129, 163, 160, 100));
			g2.draw(new Line2D.Double(40, 10.0D + i * sizeY / gridDivisions, sizeX + 40.0D, 10.0D + i * sizeY / gridDivisions));
			g2.setColor(Color.BLACK);

			int vStep = gridMax / gridDivisions;

			// Labels are centered on zero: with gridMax 20 the top line reads 20 - 10 = 10 and the
			// bottom line (i = 20) reads 0 - 10 = -10. Each label's baseline sits 7 px below its
			// line.
			g2.drawString(((gridMax - i * vStep) / labelDivisor - gridMax / 2) + "", labelX, 17 + i * (int) sizeY / gridDivisions);
		}

		Path2D.Double tpsPath = new Path2D.Double();
		Path2D.Double rpmPath = new Path2D.Double();
		Path2D.Double advPath = new Path2D.Double();
		Path2D.Double mapPath = new Path2D.Double();
		Path2D.Double reqPath = new Path2D.Double();

		// A stored value equal to fullScale maps to the top (y 10) and 0 maps to the bottom. With
		// fullScale 40000 and a 140 px plot, a zero sample stored as 20000 lands at y 80, the
		// middle.
		tpsPath.moveTo(40.0D, (fullScale - tpsBuffer[0]) * (sizeY / fullScale) + 10.0D);

		rpmPath.moveTo(40.0D, (fullScale - rpmBuffer[0]) * (sizeY / fullScale) + 10.0D);

		advPath.moveTo(40.0D, (fullScale - advBuffer[0]) * (sizeY / fullScale) + 10.0D);

		mapPath.moveTo(40.0D, (fullScale - mapBuffer[0]) * (sizeY / fullScale) + 10.0D);

		reqPath.moveTo(40.0D, (fullScale - reqBuffer[0]) * (sizeY / fullScale) + 10.0D);

		// Only the first sampleCount entries are drawn, and sampleCount grows only in addRpm, so
		// every trace's length follows the number of RPM samples, up to 200. Index i sits at 40 +
		// i * sizeX / 200, with the newest sample on the left.
		for (int i = 0; i < sampleCount; i++)
		{
			tpsPath.lineTo(i * (sizeX / bufferSize) + 40.0D, (fullScale - tpsBuffer[i]) * (sizeY / fullScale) + 10.0D);
		}

		for (int i = 0; i < sampleCount; i++)
		{
			rpmPath.lineTo(i * (sizeX / bufferSize) + 40.0D, (fullScale - rpmBuffer[i]) * (sizeY / fullScale) + 10.0D);
		}

		for (int i = 0; i < sampleCount; i++)
		{
			advPath.lineTo(i * (sizeX / bufferSize) + 40.0D, (fullScale - advBuffer[i]) * (sizeY / fullScale) + 10.0D);
		}

		for (int i = 0; i < sampleCount; i++)
		{
			mapPath.lineTo(i * (sizeX / bufferSize) + 40.0D, (fullScale - mapBuffer[i]) * (sizeY / fullScale) + 10.0D);
		}

		for (int i = 0; i < sampleCount; i++)
		{
			reqPath.lineTo(i * (sizeX / bufferSize) + 40.0D, (fullScale - reqBuffer[i]) * (sizeY / fullScale) + 10.0D);
		}

		g2.setColor(sineColor);
		// Antialiasing and the 3 px stroke apply to all traces and legend strokes drawn below.
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setStroke(new BasicStroke(3.0F));

		g2.setColor(tpsColor);
		if (tpsBox.isSelected())
			g2.draw(tpsPath);
		// Each legend stroke sits beside its checkbox and is drawn even when that channel is
		// switched off.
		g2.drawLine(150, getHeight() - 32, 190, getHeight() - 32); // Legend

		g2.setColor(advColor);
		if (advBox.isSelected())
			g2.draw(advPath);
		g2.drawLine(250, getHeight() - 32, 280, getHeight() - 32); // Legend

		g2.setColor(rpmColor);
		if (rpmBox.isSelected())
			g2.draw(rpmPath);
		g2.drawLine(30, getHeight() - 32, 100, getHeight() - 32); // Legend

		g2.setColor(reqColor);
		if (reqBox.isSelected())
			g2.draw(reqPath);
		g2.drawLine(350, getHeight() - 32, 393, getHeight() - 32); // Legend

		g2.setColor(mapColor);
		if (mapBox.isSelected())
			g2.draw(mapPath);
		g2.drawLine(450, getHeight() - 32, 493, getHeight() - 32); // Legend
	}

// ____________________________________________________________________________________________________________________________________
	/**
	 * Adds samples to the panel
	 * 
	 * @param sample : sample to offset by half the full scale, store and repaint
	 */
	public final void addTps(int sample)
	{
		int value = sample;

		// The stored value is sample + fullScale / 2, so zero sits mid-plot; with fullScale 20000,
		// a sample of 1500 is stored as 11500.
		value += fullScale / 2;

		// Copies run from the end backwards (199 from 198, down to 1 from 0), so no value is
		// overwritten before it moves; the oldest value at index 199 drops off.
		for (int j = 0; j < bufferSize - 1; j++)
		{
			tpsBuffer[bufferSize - 1 - j] = tpsBuffer[bufferSize - 1 - j - 1];
		}

		// Unlike addRpm, this method leaves sampleCount unchanged.
		tpsBuffer[0] = value;
		repaint();
	}

	public final void addRpm(int sample)
	{
		int value = sample;

		// sampleCount stops at bufferSize, so after 200 calls every slot is plotted.
		if (sampleCount < bufferSize)
			sampleCount++;

		value += fullScale / 2;

		for (int j = 0; j < bufferSize - 1; j++)
		{
			rpmBuffer[bufferSize - 1 - j] = rpmBuffer[bufferSize - 1 - j - 1];
		}

		rpmBuffer[0] = value;
		repaint();
	}

	public final void addReq(int sample)
	{
		int value = sample;

		// REQ values are scaled by 10 before the offset; with fullScale 20000, a sample of 25 is
		// stored as 250 + 10000 = 10250.
		value *= 10;

		value += fullScale / 2;

		for (int j = 0; j < bufferSize - 1; j++)
		{
			reqBuffer[bufferSize - 1 - j] = reqBuffer[bufferSize - 1 - j - 1];
		}

		reqBuffer[0] = value;
		repaint();
	}

	public final void addAdv(int sample)
	{
		int value = sample;

		// Same ×10 scaling as addReq before the half-scale offset.
		value *= 10;

		value += fullScale / 2;

		for (int j = 0; j < bufferSize - 1; j++)
		{
			advBuffer[bufferSize - 1 - j] = advBuffer[bufferSize - 1 - j - 1];
		}

		advBuffer[0] = value;
		repaint();
	}

	public final void addMap(int sample)
	{
		int value = sample;

		// MAP also gets the ×10 scaling before the offset.
		value *= 10;

		value += fullScale / 2;

		for (int j = 0; j < bufferSize - 1; j++)
		{
			mapBuffer[bufferSize - 1 - j] = mapBuffer[bufferSize - 1 - j - 1];
		}

		mapBuffer[0] = value;
		repaint();
	}

// ____________________________________________________________________________________________________________________________________
	/**
	 * Shifts the buffer and puts the sample, offset by half the full scale, at its start
	 * 
	 * @param sample : sample to store
	 * @param buffer : buffer receiving the sample
	 */
	private void pushSample(int sample, double[] buffer)
	{
		// Same shift-and-store as addTps, with no ×10 scaling and no change to sampleCount.
		int value = sample;
		value += fullScale / 2;

		for (int j = 0; j < bufferSize - 1; j++)
		{
			buffer[bufferSize - 1 - j] = buffer[bufferSize - 1 - j - 1];
		}

		buffer[0] = value;
		repaint();
	}

// ____________________________________________________________________________________________________________________________________
	/**
	 * Action performed method
	 */
	@Override
	public final void actionPerformed(ActionEvent e)
	{
		// On each tick of the test-wave source, buffer receives one sine value between -1 and 1 at
		// index 0.
		if (e.getSource() == sampleTimer)
		{
			for (int j = 0; j < bufferSize - 1; j++)
			{
				buffer[bufferSize - 1 - j] = buffer[bufferSize - 1 - j - 1];
			}

			double rad = Math.toRadians(phase);
			buffer[0] = Math.sin(rad);

			phase += phaseStep;

			// The phase wraps to phaseStep rather than 0: with a step of 10 it runs 10, 20 ...
			// 360, then 370 becomes 10, so 0° is sampled only on the first tick.
			if (phase > 360)
			{
				phase = phaseStep;
			}

			repaint();
		}

		if (e.getSource() == recordButton)
		{
			// The label is set from isLogging after the toggle, so it shows the writer's actual
			// state: Stop while recording, Rec otherwise.
			mainApp.logWriter.toggleLogging();

			if (mainApp.logWriter.isLogging())
			{
				recordButton.setText(mainApp.translate("Osc.RecordLogs_Stop"));
			}
			else
			{
				recordButton.setText(mainApp.translate("Osc.RecordLogs_Rec"));
			}
		}

		if (e.getSource() == repaintTimer)
		{
			// blinkState is flipped only here, every 500 ms from construction on.
			blinkState = !blinkState;
		}
	}
}
