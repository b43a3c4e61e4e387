/*
 * Loads a semicolon-separated log file into memory and plots a window of up to 500 consecutive
 * rows as five colored series on a grid, with a draggable red cursor. The constructor reads every
 * row and takes the first row's timestamp as time zero, then builds the slider, the plot panel and
 * a side panel of five ValuePanels. Each paint of GraphPanel reads scrollOffset (set by the
 * slider) and cursorX (set by mouse clicks and drags). It rebuilds the paths, draws only the
 * series whose ValuePanel checkbox is selected, and pushes the row under the cursor into the
 * ValuePanels and time label.
 */
package com.brividex;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public final class LogViewer extends JPanel implements ActionListener {
	private BufferedReader reader;
	/**
	 * Every row of the file, kept in read order; lineCount tracks its size and bounds both the
	 * slider range and the plotted row count.
	 */
	List<String> lines = new ArrayList<String>();
	int lineCount = 0;
	app app;
	private JCheckBox rpmBox;
	private JCheckBox angleBox;
	private JCheckBox reqAngleBox;
	private JCheckBox mapBox;
	private JCheckBox tpsBox;
	Color rpmColor;
	Color tpsColor;
	Color mapColor;
	Color angleColor;
	Color reqAngleColor;
	/**
	 * Timestamp field of the first row; displayed times are row timestamps minus this value,
	 * divided by 1000.
	 */
	long startTime;
	Font labelFont;
	/**
	 * Repositioned on every paint; mouseMoved hit-tests against whatever coordinates the last
	 * paint left in it.
	 */
	Line2D cursorLine=null;
	ValuePanel rpmComp;
	ValuePanel angleComp;
	ValuePanel reqAngleComp;
	ValuePanel tpsComp;
	ValuePanel mapComp;
	boolean cursorInitialized=false;
	/**
	 * Rows shown per screen, and also the divisor that maps a row index to an x position and a
	 * cursor x back to a row.
	 */
	private int windowSize=500;
	double cursorX;
	JLabel timeLabel;
	JSlider timeSlider;
	private Dimension preferredSize;
	/**
	 * Index of the first plotted row, copied from the slider on each change.
	 */
	int scrollOffset;

	public LogViewer(final app app, String path) {
		this.app = app;
		preferredSize = new Dimension(600, 600);
		setLayout(new BorderLayout());
		rpmColor = new Color(177, 100, 22);
		tpsColor = new Color(12, 126, 139);
		mapColor = new Color(255,28,164);
		angleColor = new Color(90, 196, 4);
		reqAngleColor = new Color(204, 209, 5);
		labelFont = new Font("SansSerif", Font.BOLD, 14);

		try {
			reader = new BufferedReader(new FileReader(path));
			String line;
			lineCount = 0;
			while ((line = reader.readLine()) != null) {
				lines.add(line);
				lineCount++;
			}
			reader.close();
			// An empty file leaves startTime at 0 and skips parsing.
			if (lineCount > 0)
				startTime = Long.parseLong(lines.get(0).split(";")[0]);
		} catch (IOException e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(app.frame, e.getMessage(), "Inane error", JOptionPane.ERROR_MESSAGE);
		}
		timeSlider = new JSlider();
		// Lets the last window end at the file's last row, for example 1200 rows gives a maximum
		// of 700.
		timeSlider.setMaximum(lineCount - windowSize);
		timeSlider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				scrollOffset = timeSlider.getValue();
				repaint();
			}
		});

		// Add/remove checkboxes
		rpmBox = new JCheckBox("RPM");
		rpmBox.setSelected(true);
		rpmBox.addActionListener(this);
		angleBox = new JCheckBox("Real angle");
		angleBox.setSelected(true);
		angleBox.addActionListener(this);
		reqAngleBox = new JCheckBox("Req angle");
		reqAngleBox.setSelected(true);
		reqAngleBox.addActionListener(this);
		mapBox = new JCheckBox("MAP");
		mapBox.setSelected(true);
		mapBox.addActionListener(this);
		tpsBox = new JCheckBox("TPS");
		tpsBox.setSelected(true);
		tpsBox.addActionListener(this);

		timeSlider.setValue(0);
		// With fewer rows than one window the whole file already fits, so scrolling is turned off.
		if (lineCount < windowSize)
			timeSlider.setEnabled(false);

		JPanel top = new JPanel(new BorderLayout());
		top.setBorder(new EmptyBorder(10, 10, 10, 10));
		top.add(timeSlider, BorderLayout.CENTER);
		add(top, BorderLayout.PAGE_START);

		add(new GraphPanel(), BorderLayout.CENTER);

		// Panel holding the series checkboxes
		JPanel right = new JPanel();
		right.setLayout(new GridLayout(1, 5));
		right.add(rpmBox);
		right.add(angleBox);
		right.add(reqAngleBox);
		right.add(mapBox);
		right.add(tpsBox);

		JPanel settings = new JPanel();
		settings.setPreferredSize(new Dimension(160, 500));
		settings.setSize(new Dimension(160, 500));
		settings.setLayout(null);
		timeLabel = new JLabel("T=");
		timeLabel.setBounds(20, 390, 150, 20);
		timeLabel.setFont(new Font("SansSerif", Font.BOLD, 20));
		timeLabel.setForeground(Color.RED);
		settings.add(timeLabel);

		// These starting values are overwritten on the first paint, which always sets every
		// ValuePanel from the cursor row or to zero.
		rpmComp = new ValuePanel(this, app.translate("DataLoger.RPMComp_RPM_name"), app.translate("DataLoger.RPMComp_RPM_Unit"),rpmColor);
		rpmComp.setLocation(5, 5);
		rpmComp.setValue(3450);
		
		settings.add(rpmComp);

		angleComp = new ValuePanel(this, app.translate("DataLoger.AngComp_name"), "°",
				angleColor);
		angleComp.setLocation(5, 80);
		angleComp.setValue(12.3);
		settings.add(angleComp);

		reqAngleComp = new ValuePanel(this, app.translate("DataLoger.ExanComp_name"), "°", reqAngleColor);
		reqAngleComp.setLocation(5, 155);
		reqAngleComp.setValue(12.6);
		settings.add(reqAngleComp);
		
		tpsComp = new ValuePanel(this, app.translate("DataLoger.TPSComp_name"), "V", tpsColor);
		tpsComp.setLocation(5, 230);
		tpsComp.setValue(3.6);
		settings.add(tpsComp);
		
		mapComp = new ValuePanel(this, app.translate("DataLoger.MAPComp_name"), app.translate("DataLoger.MAPComp_Unit"), mapColor);
		mapComp.setLocation(5, 305);
		mapComp.setValue(345);
		settings.add(mapComp);
		
		add(settings, BorderLayout.EAST);
		setVisible(true);

		// Init cursor
		cursorLine = new Line2D.Double(0, 0, 0, 0);

		addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				cursorX = e.getX();
				repaint();
			}
		});

		addMouseMotionListener(new MouseMotionAdapter() {
			@Override
			public void mouseMoved(MouseEvent e) {
				// Shows a resize cursor when the pointer is within 10 pixels to the right of the
				// cursor line and inside its vertical span shifted down by margin.
				if (e.getX() > cursorLine.getX1()
						&& e.getX() < (cursorLine.getX1() + 10)
						&& e.getY() < (cursorLine.getY2() + margin)
						&& e.getY() > (cursorLine.getY1() + margin)) {
					setCursor(Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR));
				} else
					setCursor(Cursor.getDefaultCursor());

			}

			@Override
			public void mouseDragged(MouseEvent e) {
				cursorX = e.getX();
				repaint();
			}
		});

	}

	/**
	 * Instance field initializers run before the constructor body, so margin is already 30 when
	 * the constructor's listeners and the panel use it.
	 */
	int margin = 30;

	final class GraphPanel extends JPanel {

		GraphPanel() {
			super();
		}

		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			Graphics2D g2 = (Graphics2D) g;

			// One path per series
			Path2D.Double rpmPath = new Path2D.Double();
			Path2D.Double anglePath = new Path2D.Double();
			Path2D.Double reqAnglePath = new Path2D.Double();
			Path2D.Double tpsPath = new Path2D.Double();
			Path2D.Double mapPath = new Path2D.Double();
			// Plot area size inside a margin on every side; the value axis runs from margin at the
			// top to margin + h at the bottom.
			int h = getHeight() - margin * 2;
			int w = getWidth() - margin * 2;

			rpmPath.moveTo(margin, h / 2 + margin);
			anglePath.moveTo(margin, h / 2 + margin);
			reqAnglePath.moveTo(margin, h / 2 + margin);
			tpsPath.moveTo(margin, h / 2 + margin);
			mapPath.moveTo(margin, h / 2 + margin);

			long time = 0;
			g2.setColor(Color.GRAY);
			// Draws two fewer rows than the window or file holds, so l + scrollOffset stays inside
			// lines while the slider is within its range.
			for (int l = 0; l < Math.min(windowSize, lineCount) - 2; l++) {
				String[] tokens;
				tokens = lines.get(l+scrollOffset).split(";");
				// The label time comes from the first visible row only, in seconds after
				// startTime.
				if (l == 0)
					time = (Long.parseLong(tokens[0]) - startTime) / 1000;
				// Integer x position; with w = 540 and windowSize 500, row 250 lands at 30 +
				// 540*250/500 = 300.
				rpmPath.lineTo(margin + w * l / windowSize,
						margin + h - scale(0, 20000, Double.parseDouble(tokens[1]), h));
				
				anglePath.lineTo(margin + w * l / windowSize,
						margin + h - scale(-2000, 2000, Double.parseDouble(tokens[2]), h));
				
				reqAnglePath.lineTo(margin + w * l / windowSize,
						margin + h - scale(-2000, 2000, Double.parseDouble(tokens[3]), h));
				
				mapPath.lineTo(margin + w * l / windowSize,
						margin + h - scale(0, 2000, Double.parseDouble(tokens[5]), h));
				
				tpsPath.lineTo(margin + w * l / windowSize,
						margin + h - scale(0, 20000, Double.parseDouble(tokens[4])*5.7f, h));		
				
				// Rows whose seventh field is 1 get a light gray band behind the series; with w
				// below 500 the band width is just 3 pixels.
				if (Integer.parseInt(tokens[6]) == 1 && l < Math.min(windowSize, lineCount) - 1) {
					g2.setColor(Color.LIGHT_GRAY);
					g2.fillRect(margin + w * l / windowSize , margin, w/windowSize+3, h);
				}
			}
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

			g2.setStroke(new BasicStroke(3));
			// Visibility is read from each ValuePanel's own checkbox; the checkboxes repaint this
			// viewer when toggled.
			if (rpmComp.checkBox.isSelected()) {
				g2.setColor(rpmColor);
				g2.draw(rpmPath);
			}

			if (angleComp.checkBox.isSelected()) {
				g2.setColor(angleColor);
				g2.draw(anglePath);
			}
			
			if (reqAngleComp.checkBox.isSelected()) {
				g2.setColor(reqAngleColor);
				g2.draw(reqAnglePath);
			}
			if (mapComp.checkBox.isSelected()) {
				g2.setColor(mapColor);
				g2.draw(mapPath);
			}
			if (tpsComp.checkBox.isSelected()) {
				g2.setColor(tpsColor);
				g2.draw(tpsPath);
			}

			// Axes
			g2.setColor(Color.GRAY);
			g2.setStroke(new BasicStroke(2));
			g2.drawRect(margin, margin, w - 4, h);
			g2.setStroke(new BasicStroke(1));
			// 41 horizontal lines split the plot height into 40 bands, labeled from 20 at the top
			// down to -20 at the bottom.
			for (int i = 0; i < 41; i++) {
				g2.setColor(Color.GRAY);
				g2.drawLine(margin, h * i / 40 + margin,margin + w - 4,h * i / 40 + margin);
				g2.setColor(Color.DARK_GRAY);
				// The x offset adds 7 pixels for single-digit labels and 5 for non-negative ones,
				// so the shorter labels line up on the right with those that have two digits or a
				// minus sign.
				g2.drawString(""+(-(i-20)), margin / 10 + (Math.abs(-(i-20)) < 10 ? 7 : 0) + (-(i-20) >= 0 ? 5 : 0), i * h / 40 + margin + margin / 10);
			}

			// Draw cursor
			g2.setColor(Color.RED);
			// The cursor starts at the left edge on the first paint and is then clamped to the
			// plot width on every paint.
			if (!cursorInitialized) {
				cursorX = margin;
				cursorInitialized = true;
			}
			if (cursorX < margin)
				cursorX = margin;
			if (cursorX > margin + w - 4)
				cursorX = margin + w - 4;

			// Print actual values
			int valPos = (((int) cursorX - margin) * windowSize / (w - 4));

			// A cursor past the end of the data zeroes all readouts and leaves the time label
			// unchanged.
			if (valPos + scrollOffset >= lineCount) {
				rpmComp.setValue(0);
				rpmComp.setValue(0);
				angleComp.setValue(0);
				reqAngleComp.setValue(0);
				tpsComp.setValue(0);
				mapComp.setValue(0);
			} else {
				String line2 = lines.get(valPos + scrollOffset);
				String[] tokens = line2.split(";");
				long time2 = (Long.parseLong(tokens[0]) - startTime) / 1000;
				timeLabel.setText("T= " + formatTime(time2));
				rpmComp.setValue(Double.parseDouble(tokens[1]));
				// Readouts use different units from the plot: angles are divided by 100, TPS
				// becomes value*5.7/1000, and MAP and RPM are shown raw.
				angleComp.setValue(Double.parseDouble(tokens[2])/100);
				reqAngleComp.setValue(Double.parseDouble(tokens[3])/100);
				tpsComp.setValue(Double.parseDouble(tokens[4])*5.7f/1000);
				mapComp.setValue(Double.parseDouble(tokens[5]));
			}

			g2.setStroke(new BasicStroke(2));
			cursorLine.setLine(cursorX, margin, cursorX, h + margin);
			g2.draw(cursorLine);

			// Draw label time
			g2.setColor(Color.BLACK);
			g2.setFont(labelFont);
			g2.drawString("T=" + formatTime(time), 10, 18);

		}
	}

	/**
	 * Clamps value to [min, max] and maps zero to the middle of scaleVal. Positive values fill the
	 * upper half in proportion to max, and negative values fill the lower half in proportion to
	 * |min|. For example, scale(0, 20000, 10000, 400) gives 300 and scale(-2000, 2000, -1000, 400)
	 * gives 100. When min is 0, negative inputs clamp to the middle.
	 */
	public static double scale(double min, double max, double value,
			double scaleVal) {
		double mid = scaleVal / 2;
		if (value > max)
			value = max;
		if (value < min)
			value = min;
		if (value >= 0) {
			return mid + (value / max) * mid;
		} else {
			return mid + (value / Math.abs(min)) * mid;
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		repaint();
	}

	@Override
	public Dimension getPreferredSize() {
		return preferredSize;
	}

	public static String formatTime(final long millis) {
		// Splits a count of seconds into hours, minutes and seconds, so 3725 formats as 01:02:05.
		long hours = (millis / 3600);
		long mins = ((millis % 3600) / 60);
		long secs = (millis % 60);
		return (String.format("%02d:%02d:%02d", hours, mins, secs));
	}
}
