/*
 * Draws and edits three piecewise-linear curves: ignition angle over RPM, a TPS multiplier and a
 * MAP multiplier, each kept as a list of points sorted by their horizontal value. Only the curve
 * picked by the radio buttons shows its points and takes mouse and keyboard edits; the other two
 * are drawn faded. paintComponent turns each point's stored values into pixel coordinates and
 * caches them on the point, so hit tests, drag limits and guide lines in the mouse handlers depend
 * on the last paint. Edits turn the send button red; sendAll, the load methods and the preset
 * buttons move whole tables between these lists and the serial link or message parser held by
 * mainApp, applying unit offsets in both directions.
 */
package com.brividex;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ListIterator;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Swing panel that is also its own action, key, mouse and mouse-motion listener, so the event
 * sources registered in the constructor route back to the handlers below, which branch on the
 * event source or on which radio button is selected.
 */
public final class MapGraphPanel extends JPanel implements
		ActionListener, KeyListener,
		MouseListener, MouseMotionListener {
	/**
	 * Owner object supplying translations, colours, the serial link, the message parser and the
	 * tab pane that keyPressed checks before acting.
	 */
	app mainApp;
	@SuppressWarnings("FieldCanBeLocal")
	private int creationWidth;
	@SuppressWarnings("FieldCanBeLocal")
	private int creationHeight;
	/**
	 * Fixed size returned by getPreferredSize; the plot itself is sized from getWidth and
	 * getHeight on every paint.
	 */
	private Dimension preferredSize;
	/**
	 * Plot area in pixels, recomputed in paintComponent: the width leaves marginLeft on each side,
	 * the height leaves marginTop above and below plus 60 pixels for the controls under the plot.
	 */
	private int plotWidth;
	private int plotHeight;
	private int marginLeft;
	private int marginTop;
	// Dragging state
	private boolean dragging;
	/**
	 * Pixel limits set by mousePressed for a dragged interior point: the centre of the previous
	 * point (or marginLeft) and the left edge of the next point (or plotWidth). mouseDragged moves
	 * the point only while the pointer is strictly between them, and mouseReleased clamps to 10
	 * pixels inside them.
	 */
	private int dragMinX;
	private int dragMaxX;

	// RPM data
	private double maxRpm = 7500;
	private double ignitionRangeX = 400;
	/**
	 * Ignition levels are stored as ten times degrees, so 200 above zero is the top of the plot at
	 * 20 degrees.
	 */
	private double ignitionAngleRange = 200; // Angle range for y-axis
	/**
	 * Level units shown below zero: 0, 200 from the checkbox, or the slider value times 10.
	 * angleToY gives the positive part plotHeight * 200 / (offset + 200) pixels and the rest of
	 * the height to negatives.
	 */
	double negAngleOffset = 0; // Offset for negative angle
	/**
	 * Ignition points hold a position 500 below the RPM sent to the device and a level in tenths
	 * of degrees; the list stays sorted by position, and its first and last points only move
	 * vertically.
	 */
	ArrayList<Marker> ignitionPoints;
	/**
	 * Shared iterator fields, reassigned by each method that walks the list; mousePressed reads
	 * their previousIndex and nextIndex to find the neighbours of the hit point.
	 */
	ListIterator<Marker> ignitionIterator;
	/**
	 * currentIgnition is the paint loop variable; draggedIgnition is set only between a left press
	 * on a point and the release; selectedIgnition is the point whose values are printed and which
	 * gets the highlight fill.
	 */
	private Marker currentIgnition;
	private Marker draggedIgnition;
	private Marker selectedIgnition;

	// TPS data
	private double tpsRangeX = 1000;
	private double tpsAngleRange = 200;
	/**
	 * TPS points store position in tenths of a percent (1000 is 100 percent) and a value equal to
	 * 200 minus the table value, so a larger multiplier sits higher on the plot.
	 */
	ArrayList<ValueBar> tpsPoints;
	ListIterator<ValueBar> tpsIterator;
	private ValueBar currentTps;
	private ValueBar draggedTps;
	private ValueBar selectedTps;

	// MAP data
	private double mapRangeX = 4000;
	private double mapAngleRange = 200;
	/**
	 * MAP points store offset in thousandths of a bar (4000 is 4.0 bar) and, like TPS, a value of
	 * 200 minus the table value.
	 */
	ArrayList<ValueSlider> mapPoints;
	ListIterator<ValueSlider> mapIterator;
	private ValueSlider currentMap;
	private ValueSlider draggedMap;
	private ValueSlider selectedMap;

	// CheckBoxes
	JCheckBox negAngleCheckBox;
	// RadioButtons
	private JRadioButton rpmRadio;
	JRadioButton tpsRadio;
	private JRadioButton mapRadio;
	private ButtonGroup modeGroup;
	// Buttons
	JButton sendButton;
	JButton readButton;
	JButton resetButton;
	private JButton lpgButton;
	private JButton cngButton;
	/**
	 * Vertical slider from 0 to 20, each step being 10 level units, that sets how far below zero
	 * the ignition axis reaches; created hidden.
	 */
	JSlider offsetSlider;
	// Grid
	private int rpmMaxPoints = 15;
	/**
	 * Grid line counts per axis. The RPM count of 16 gives labels 500 to 8000 in steps of 500; the
	 * ignition angle count is recomputed in the constructor as (offset + 200) / 10 + 1, one line
	 * per degree. The 15-point cap declared above applies to all three lists.
	 */
	private int rpmGridCount = 16;
	int angleGridCount = 41;

	private int tpsGridCount = 11;
	private int tpsAngleGridCount = 21;

	private int mapGridCount = 11;
	private int mapAngleGridCount = 21;

	/**
	 * Line counts actually drawn by paintComponent, switched with the mode: gridCount vertical
	 * lines and currentAngleGridCount horizontal lines.
	 */
	private int gridCount;
	int currentAngleGridCount;

	private int dragGuideX, dragGuideY;
	/**
	 * Index into whichever list belongs to the selected radio button; one value serves all three
	 * lists, so each mode switch resets it to 0.
	 */
	private int selectedIndex = 0;
	/**
	 * Modifier state tracked from key press and release events rather than read from each event's
	 * modifiers.
	 */
	private boolean ctrlDown = false;
	private boolean shiftDown = false;

	private Font titleFont;
	private Font labelFont;

	// Axis labels
	private IgnitionLabels rpmLabeler;
	private TpsLabels tpsLabeler;
	private MapLabels mapLabeler;
	/**
	 * Label strategy for the current mode, swapped together with the grid counts.
	 */
	private AxisLabeler labeler;
	private JPanel radioPanel;

	// Highlighters
	int rpmHighlightX;
	int rpmHighlightY;
	int tpsHighlightX;
	int tpsHighlightY;
	int mapHighlightX;
	int mapHighlightY;

	/**
	 * paintComponent draws a dashed crosshair with a square for each flag that is true, at the
	 * matching X and Y fields; nothing in this class sets them.
	 */
	boolean rpmHighlight = false;
	boolean tpsHighlight = false;
	boolean mapHighlight = false;

	/**
	 * Plot rectangle from the last paint, which the mouse handlers use to tell clicks on the plot
	 * from clicks elsewhere; it stays null until the first paint with a nonzero width.
	 */
	private Rectangle plotBounds;

	@SuppressWarnings("CanBeFinal")
	private boolean focusPending = false;
	/**
	 * Whether the negative-angle checkbox may be shown at all; paintComponent also hides it
	 * whenever RPM is not the selected mode.
	 */
	private boolean negAngleVisible;

	/**
	 * Turning visibility off first clears the checkbox, which fires its item listener and so
	 * resets the offset to 0 and sends all maps; repaint runs only when the visibility actually
	 * changes.
	 */
	public final void setNegativeAngleVisible(boolean visible) {
		this.negAngleVisible = visible;
		if (negAngleVisible) {
			if (!negAngleCheckBox.isVisible()) {
				negAngleCheckBox.setVisible(true);
				repaint();
			}
		} else {
			if (negAngleCheckBox.isSelected())
				negAngleCheckBox.setSelected(false);
			if (negAngleCheckBox.isVisible()) {
				negAngleCheckBox.setVisible(false);
				repaint();
			}
		}
	}

	/**
	 * Builds the default two-point curves, the controls and their listeners. Children are added
	 * here, and paintComponent then sets their bounds on every paint.
	 */
	public MapGraphPanel(app mainApp) {

		dragging = false;
		draggedIgnition = null;
		draggedTps = null;
		draggedMap = null;
		selectedIgnition = null;
		selectedTps = null;
		selectedMap = null;

		ignitionPoints = new ArrayList<Marker>();
		tpsPoints = new ArrayList<ValueBar>();
		mapPoints = new ArrayList<ValueSlider>();

		this.mainApp = mainApp;
		rpmLabeler = new IgnitionLabels();
		tpsLabeler = new TpsLabels();
		mapLabeler = new MapLabels();

		preferredSize = new Dimension(400, 20);
		titleFont = new Font("Arial", Font.BOLD, 18);
		labelFont = new Font("Arial", Font.BOLD, 12);

		this.creationWidth = getWidth();
		this.creationHeight = getHeight();

		addMouseListener(this);
		addMouseMotionListener(this);
		addKeyListener(this);
		setFocusable(true);

		setPreferredSize(preferredSize);
		System.out
				.println("DUPA Create componet Width=" + creationWidth + " Height=" + creationHeight);

		// With offset 0 and range 200 this gives 21 lines, one per degree from 20 down to 0,
		// replacing the field's initial 41.
		angleGridCount = ((int) negAngleOffset + (int) ignitionAngleRange) / 10
				+ 1;

		// Each curve starts with two fixed end points: ignition at positions 0 and 7500 (500 and
		// 8000 RPM) with level 0, and TPS and MAP across their full range with value 100, a
		// multiplier of 1.0.
		ignitionPoints.add(new Marker(0, 0));
		ignitionPoints.add(new Marker(7500, 0));
		ignitionIterator = ignitionPoints.listIterator();

		tpsPoints.add(new ValueBar(0, 100));
		tpsPoints.add(new ValueBar(1000, 100));
		tpsIterator = tpsPoints.listIterator();

		mapPoints.add(new ValueSlider(0, 100));
		mapPoints.add(new ValueSlider(4000, 100));
		mapIterator = mapPoints.listIterator();

		negAngleCheckBox = new JCheckBox(
				mainApp.translate("MapGrph.NegativeAngle_CheckBox"));

		rpmRadio = new JRadioButton("RPM");
		tpsRadio = new JRadioButton(mainApp.translate("Settings.TPS_Panel_Border"));
		mapRadio = new JRadioButton("MAP");

		radioPanel = new JPanel();
		radioPanel.setPreferredSize(new Dimension(300, 25));
		radioPanel.setSize(new Dimension(300, 25));
		radioPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
		radioPanel.add(rpmRadio);
		radioPanel.add(tpsRadio);
		radioPanel.add(mapRadio);

		sendButton = new JButton(mainApp.translate("MapGraph.SendMap"));
		readButton = new JButton(mainApp.translate("MapGraph.ReadMap"));
		resetButton = new JButton(mainApp.translate("MapGraph.Reset"));

		cngButton = new JButton("CNG");
		lpgButton = new JButton("LPG");

		currentAngleGridCount = angleGridCount;
		gridCount = 16;
		// Starting position is negAngleOffset / 10, which is 0 here.
		offsetSlider = new JSlider(JSlider.VERTICAL, 0, 20, (int) negAngleOffset / 10);
		offsetSlider.setVisible(false);
		labeler = rpmLabeler;
		rpmRadio.setSelected(true);
		rpmRadio.addActionListener(this);
		tpsRadio.addActionListener(this);
		mapRadio.addActionListener(this);
		cngButton.addActionListener(this);
		lpgButton.addActionListener(this);
		// Checking extends the axis to 20 degrees below zero (offset 200, 41 lines); unchecking
		// drops the negative part, clears the unsent marker and sends all three maps at once.
		negAngleCheckBox.addItemListener(
				event -> {
					if (event.getStateChange() == ItemEvent.SELECTED) {
						negAngleOffset = 200;
						angleGridCount = 41;
					} else {
						negAngleOffset = 0;
						angleGridCount = 21;
						sendButton.setBackground(null);
						sendAll();
					}
					currentAngleGridCount = angleGridCount;
					repaint();
				});
		// Radio buttons never take focus, so arrow keys keep reaching this panel's key listener.
		rpmRadio.setFocusable(false);
		tpsRadio.setFocusable(false);
		mapRadio.setFocusable(false);

		sendButton.addActionListener(this);
		readButton.addActionListener(this);
		resetButton.addActionListener(this);

		offsetSlider.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent event) {

				// The slider cannot go below the lowest ignition level in degrees: with a minimum
				// level of -70 the value is raised to 7, keeping that point on the plot. An empty
				// list gives Double.MAX_VALUE and positive minimums give negative limits, so
				// neither clamps.
				double min = ignitionPoints.stream()
						.mapToDouble(Marker::getLevel)
						.min().orElse(Double.MAX_VALUE);
				if (offsetSlider.getValue() < -min / 10)
					offsetSlider.setValue((int) -min / 10);

				// Each step adds 10 level units, one degree, and one grid line: a value of 5 gives
				// offset 50 and 26 lines labelled 20 down to -5 degrees.
				negAngleOffset = offsetSlider.getValue() * 10;
				angleGridCount = 21 + offsetSlider.getValue();
				currentAngleGridCount = angleGridCount;
				repaint();
			}
		});

		// ButtonGroup keeps exactly one mode selected.
		modeGroup = new ButtonGroup();
		modeGroup.add(rpmRadio);
		modeGroup.add(tpsRadio);
		modeGroup.add(mapRadio);

		add(negAngleCheckBox);
		add(radioPanel);
		add(sendButton);
		add(readButton);
		add(resetButton);
		add(cngButton);
		add(lpgButton);
		add(offsetSlider);
	}

	@Override
	public final Dimension getPreferredSize() {
		return preferredSize;
	}

	/**
	 * Places the child controls along the bottom and right edges, then draws the grid, the three
	 * curves, the drag guides and the crosshairs. Each point's x and y are recomputed here from
	 * its stored values and kept on the point for the mouse handlers.
	 */
	@Override
	protected final void paintComponent(Graphics g) {
		super.paintComponent(g);
		Graphics2D g2 = (Graphics2D) g;
		// A zero width means the panel has not been sized yet; the plot sizes and plotBounds then
		// keep their previous values.
		if (getWidth() == 0)
			return;
		marginLeft = 30;
		marginTop = 20;
		plotWidth = getWidth() - (2 * marginLeft);
		// For an 800 by 500 panel the plot is 740 by 400 pixels, starting at (30, 20).
		plotHeight = getHeight() - (2 * marginTop) - 60;

		// Negative angle checkbox is visible only while RPM is selected
		negAngleCheckBox.setBounds(10, getHeight() - 57, 150, 20);
		if (negAngleVisible)
			negAngleCheckBox.setVisible(rpmRadio.isSelected());
		else
			negAngleCheckBox.setVisible(false);
		radioPanel.setLocation(10, getHeight() - 30);

		sendButton.setBounds(getWidth() - 145, getHeight() - 60, 115, 25);
		readButton.setBounds(getWidth() - 260, getHeight() - 60, 115, 25);
		resetButton.setBounds(getWidth() - 375, getHeight() - 60, 115, 25);

		cngButton.setBounds(getWidth() - 260, getHeight() - 30, 115, 25);
		lpgButton.setBounds(getWidth() - 145, getHeight() - 30, 115, 25);
		offsetSlider.setBounds(getWidth() - 20, 20, 20, getHeight() - 100);

		g2.setColor(mainApp.colorPalette.grayColor);
		plotBounds = new Rectangle(marginLeft, marginTop, plotWidth, plotHeight);
		g2.fill(plotBounds);

		Path2D.Double path1 = new Path2D.Double();
		Path2D.Double path2 = new Path2D.Double();
		Path2D.Double path3 = new Path2D.Double();

		// While any ignition level is negative the checkbox is disabled, so the negative range
		// cannot be switched off under existing points.
		double min = ignitionPoints.stream().mapToDouble(Marker::getLevel)
				.min().orElse(Double.MAX_VALUE);
		if (min < 0)
			negAngleCheckBox.setEnabled(false);
		else
			negAngleCheckBox.setEnabled(true);

		g2.setFont(labelFont);
		// Draw grid
		for (int i = 0; i < gridCount; i++) {
			g2.setColor(new Color(129, 163, 160, 100));
			// Lines are spread so the first lies on the left edge and the last on the right: with
			// 740 pixels and 16 lines they are 740 / 15, about 49.3 pixels apart.
			double x = marginLeft + i
					* ((double) plotWidth / (double) (gridCount - 1));
			g2.draw(new Line2D.Double(x, marginTop, x, marginTop + plotHeight));

			g2.setColor(Color.BLACK);
			g2.drawString(labeler.horizontalLabel(i), (int) x - 5, plotHeight
					+ marginTop + 15);
		}

		for (int i = 0; i < currentAngleGridCount; i++) {
			g2.setColor(new Color(129, 163, 160, 100));
			// Labels use the line index, so the labeler's numbering must match
			// currentAngleGridCount.
			double y = marginTop + i
					* ((double) plotHeight / (double) (currentAngleGridCount - 1));
			g2.draw(new Line2D.Double(marginLeft, y, marginLeft + plotWidth, y));
			g2.setColor(Color.BLACK);
			g2.drawString(labeler.verticalLabel(i), 10, (int) y + 5);

		}
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setStroke(new BasicStroke(3));

		// Curves of the modes not being edited are drawn in the palette colour with its alpha
		// applied.
		if (rpmRadio.isSelected())
			g2.setColor(mainApp.colorPalette.redColor);
		else
			g2.setColor(ColorPalette.withAlpha(mainApp.colorPalette.redColor, mainApp.colorPalette.alpha));
		g2.setFont(titleFont);
		// Points are drawn only for the active mode; the selected one gets its RPM (position plus
		// 500) and angle (level / 10) printed at the top left and a blue fill, the others a red
		// fill, all with a red outline.
		ignitionIterator = ignitionPoints.listIterator();
		while (ignitionIterator.hasNext()) {
			currentIgnition = ignitionIterator.next();

			// Caching pixel positions here means contains, centerX and x, used by mousePressed and
			// mouseDragged, reflect the last paint.
			currentIgnition.x = (int) rpmToX((int) currentIgnition.position);
			currentIgnition.y = (int) angleToY((int) currentIgnition.getLevel());

			if (rpmRadio.isSelected()) {
				if (selectedIgnition == currentIgnition) {
					g2.setColor(Color.BLACK);
					g2.drawString(
							"RPM=" + ((int) selectedIgnition.position + 500) + " ANG="
									+ String.format("%.1f", selectedIgnition.level / 10), 35,
							40);
					g2.setColor(Color.BLUE);
				}

				g2.fillOval(currentIgnition.x, currentIgnition.y,
						Marker.cellWidth, Marker.cellHeight);
				g2.setColor(mainApp.colorPalette.redColor);
				g2.drawOval(currentIgnition.x, currentIgnition.y,
						Marker.cellWidth, Marker.cellHeight);
			}
			// The path starts at the first point, found by identity, and joins each later point's
			// centre in list order, which is why the list must stay sorted.
			if (currentIgnition != ignitionPoints.get(0)) {
				path1.lineTo(currentIgnition.centerX(),
						currentIgnition.getCenterY());
			} else {
				path1.moveTo(currentIgnition.centerX(),
						currentIgnition.getCenterY());
			}
		}
		g2.draw(path1);

		// *************TPS
		if (tpsRadio.isSelected())
			g2.setColor(mainApp.colorPalette.greenColor);
		else
			g2.setColor(ColorPalette.withAlpha(mainApp.colorPalette.greenColor, mainApp.colorPalette.alpha));
		tpsIterator = tpsPoints.listIterator();
		path2.moveTo(marginLeft, marginTop + plotHeight);
		while (tpsIterator.hasNext()) {
			currentTps = tpsIterator.next();
			currentTps.x = (int) tpsToX((int) currentTps.position);
			currentTps.y = (int) tpsToY((int) currentTps.value);
			if (tpsRadio.isSelected()) {
				// The selected TPS point shows percent (position / 10) and multiplier (200 -
				// value) / 100, so value 100 prints MUL=1.0; it is filled red and the rest green.
				if (selectedTps == currentTps) {
					g2.setColor(Color.BLACK);
					g2.drawString(
							"TPS=" + ((int) selectedTps.position / 10) + "% MUL="
									+ String.format("%.1f", (tpsAngleRange - selectedTps.value) / 100),
							35, 40);
					g2.setColor(Color.RED);
				}

				g2.fillOval(currentTps.x, currentTps.y, ValueBar.cellWidth,
						ValueBar.cellHeight);
				g2.setColor(mainApp.colorPalette.greenColor);
				g2.drawOval(currentTps.x, currentTps.y, ValueBar.cellWidth,
						ValueBar.cellHeight);

			}
			if (currentTps != tpsPoints.get(0)) {
				path2.lineTo(currentTps.centerX(), currentTps.getCenterY());
			} else
				path2.moveTo(currentTps.centerX(), currentTps.getCenterY());

		}
		g2.draw(path2);

		// *************MAP
		if (mapRadio.isSelected())
			g2.setColor(mainApp.colorPalette.blueColor);
		else
			g2.setColor(ColorPalette.withAlpha(mainApp.colorPalette.blueColor, mainApp.colorPalette.alpha));

		mapIterator = mapPoints.listIterator();
		path3.moveTo(marginLeft, marginTop + plotHeight);
		while (mapIterator.hasNext()) {
			currentMap = mapIterator.next();
			currentMap.x = (int) mapToX((int) currentMap.offset);
			currentMap.y = (int) mapToY((int) currentMap.value);

			if (mapRadio.isSelected()) {
				// The MAP reading is offset / 1000 bar, so offset 900 prints 0.90 bar; the
				// multiplier is computed as for TPS and the selected point is filled white.
				if (selectedMap == currentMap) {
					g2.setColor(Color.BLACK);
					g2.drawString(
							"MAP=" + String.format("%.2f", selectedMap.offset / 1000)+" bar "
									+ " MUL="
									+ String.format("%.1f", (mapAngleRange - selectedMap.value) / 100),
							35, 40);
					g2.setColor(Color.WHITE);
				}

				g2.fillOval(currentMap.x, currentMap.y, ValueSlider.cellWidth,
						ValueSlider.cellHeight);
				g2.setColor(mainApp.colorPalette.blueColor);
				g2.drawOval(currentMap.x, currentMap.y, ValueSlider.cellWidth,
						ValueSlider.cellHeight);

			}
			if (currentMap != mapPoints.get(0)) {
				path3.lineTo(currentMap.centerX(), currentMap.getCenterY());
			} else
				path3.moveTo(currentMap.centerX(), currentMap.getCenterY());

		}
		g2.draw(path3);

		// Dashed one-pixel stroke for the drag guides and crosshairs; the solid stroke is restored
		// at the end.
		float dash[] = { 3.0f };
		g2.setStroke(new BasicStroke(1.0f, BasicStroke.CAP_BUTT,
				BasicStroke.JOIN_BEVEL, 0.0f, dash, 0.0f));

		// Draw dragging lines (if any)
		if (dragging) {
			// Yellow guides cross at the dragged point's centre, which mouseDragged stores.
			g2.setColor(Color.YELLOW);
			g2.drawLine(dragGuideX, marginTop, dragGuideX, plotHeight
					+ marginTop);
			g2.drawLine(marginLeft, dragGuideY, marginLeft + plotWidth,
					dragGuideY);
		}

		// Draw highlighters
		if (rpmHighlight) {
			// Each square spans from 5 pixels before to 15 after the converted position, and its
			// lines run at +5, through the square's centre.
			g2.setColor(ColorPalette.withAlpha(mainApp.colorPalette.greenColor, mainApp.colorPalette.alpha));
			g2.fillRect((int) tpsToX(rpmHighlightX) - 5, (int) tpsToY(rpmHighlightY) - 5, 20, 20);
			g2.drawLine((int) tpsToX(rpmHighlightX) + 5, marginTop, (int) tpsToX(rpmHighlightX) + 5, plotHeight
					+ marginTop);
			g2.drawLine(marginLeft, (int) tpsToY(rpmHighlightY) + 5, marginLeft + plotWidth,
					(int) tpsToY(rpmHighlightY) + 5);
		}
		if (tpsHighlight) {
			g2.setColor(ColorPalette.withAlpha(mainApp.colorPalette.redColor, mainApp.colorPalette.alpha));
			g2.fillRect((int) rpmToX(tpsHighlightX) - 5, (int) angleToY(tpsHighlightY) - 5, 20, 20);
			g2.drawLine((int) rpmToX(tpsHighlightX) + 5, marginTop, (int) rpmToX(tpsHighlightX) + 5,
					plotHeight + marginTop);
			g2.drawLine(marginLeft, (int) angleToY(tpsHighlightY) + 5, marginLeft + plotWidth,
					(int) angleToY(tpsHighlightY) + 5);
		}
		if (mapHighlight) {
			g2.setColor(ColorPalette.withAlpha(mainApp.colorPalette.blueColor, mainApp.colorPalette.alpha));
			g2.fillRect((int) mapToX(mapHighlightX) - 5, (int) mapToY(mapHighlightY) - 5, 20, 20);
			g2.drawLine((int) mapToX(mapHighlightX) + 5, marginTop, (int) mapToX(mapHighlightX) + 5, plotHeight
					+ marginTop);
			g2.drawLine(marginLeft, (int) mapToY(mapHighlightY) + 5, marginLeft + plotWidth,
					(int) mapToY(mapHighlightY) + 5);
		}

		g2.setStroke(new BasicStroke(1.0f));
	}

	/**
	 * Moves the held point with the pointer. End points change only their vertical value; interior
	 * points change both only while the pointer stays strictly inside dragMinX..dragMaxX, so a
	 * point cannot pass its neighbours and the list stays sorted. Events outside the plot
	 * rectangle are ignored.
	 */
	@Override
	public final void mouseDragged(MouseEvent e) {

		/************** Ignition map Dragging **********/
		/* Drag bound */
		if(e.getY() < marginTop || e.getY() > plotHeight + marginTop)
			return;
		if(e.getX() < marginLeft || e.getX() > plotWidth + marginLeft)
			return;

		// Any drag marks the maps as unsent by turning the send button red.
		if (draggedIgnition != null) {
			sendButton.setBackground(Color.RED);
			if (draggedIgnition == ignitionPoints.get(0)
					|| draggedIgnition == ignitionPoints
					.get(ignitionPoints.size() - 1)) {
				draggedIgnition.level = yToAngle(e.getY());
			} else {
				// Check for dragging past adjacent points
				if (e.getX() > dragMinX && e.getX() < dragMaxX) {
					draggedIgnition.position = xToRpm(e.getX());
					draggedIgnition.level = yToAngle(e.getY());
				}
			}
			dragGuideX = (int) draggedIgnition.centerX();
			dragGuideY = draggedIgnition.y + Marker.cellHeight / 2;
			repaint();
		}
		/************** TPS Map Dragging ********************/

		if (draggedTps != null) {
			sendButton.setBackground(Color.RED);
			if (draggedTps == tpsPoints.get(0)
					|| draggedTps == tpsPoints.get(tpsPoints.size() - 1)) {
				draggedTps.value = yToTps(e.getY());
			} else {
				// Check for dragging past adjacent points
				if (e.getX() > dragMinX && e.getX() < dragMaxX) {
					draggedTps.position = xToTps(e.getX());
					draggedTps.value = yToTps(e.getY());
				}
			}
			dragGuideX = (int) draggedTps.centerX();
			dragGuideY = draggedTps.y + ValueBar.cellHeight / 2;
			repaint();
		}

		/************** MAP Map Dragging ********************/

		if (draggedMap != null) {
			sendButton.setBackground(Color.RED);
			if (draggedMap == mapPoints.get(0)
					|| draggedMap == mapPoints.get(mapPoints.size() - 1)) {
				draggedMap.value = yToMap(e.getY());
			} else {
				// Check for dragging past adjacent points
				if (e.getX() > dragMinX && e.getX() < dragMaxX) {
					draggedMap.offset = xToMap(e.getX());
					draggedMap.value = yToMap(e.getY());
				}
			}
			dragGuideX = (int) draggedMap.centerX();
			dragGuideY = draggedMap.y + ValueSlider.cellHeight / 2;
			repaint();
		}
	}

	@Override
	public final void mouseMoved(MouseEvent e) {

	}

	/**
	 * A double-click inside the plot adds a point at the pointer to the active curve, up to
	 * rpmMaxPoints (15) for each of the three lists, then sorts so the paths and neighbour lookups
	 * stay in horizontal order.
	 */
	@Override
	public final void mouseClicked(MouseEvent e) {
		if (e.getClickCount() == 2 && plotBounds.contains(e.getX(), e.getY())) {
			if (rpmRadio.isSelected()) {
				if (ignitionPoints.size() < rpmMaxPoints) {
					sendButton.setBackground(Color.RED);
					// xToRpm returns the stored position directly, without the 500 offset used in
					// labels and frames.
					ignitionPoints.add(new Marker((int) xToRpm(e.getX()),
							(int) yToAngle(e.getY())));
					Collections.sort(ignitionPoints, new RpmPointOrder());
				}
			}
			if (tpsRadio.isSelected()) {
				if (tpsPoints.size() < rpmMaxPoints) {
					sendButton.setBackground(Color.RED);
					tpsPoints.add(new ValueBar((int) xToTps(e.getX()),
							(int) yToTps(e.getY())));
					Collections.sort(tpsPoints, new TpsPointOrder());
				}
			}
			if (mapRadio.isSelected()) {
				if (mapPoints.size() < rpmMaxPoints) {
					sendButton.setBackground(Color.RED);
					mapPoints.add(new ValueSlider((int) xToMap(e.getX()),
							(int) yToMap(e.getY())));
					Collections.sort(mapPoints, new MapPointOrder());
				}
			}
			repaint();
		}
	}

	/**
	 * A press on the plot takes keyboard focus. In the active mode a left press on a point starts
	 * a drag and selects it; any other button on an interior point deletes it, while end points
	 * are skipped. The whole list is scanned, so where points overlap the last hit wins.
	 */
	@Override
	public final void mousePressed(MouseEvent e) {
		// Keep focus on Panel if mouse is clicked
		if (plotBounds.contains(e.getX(), e.getY())) {
			rpmRadio.setFocusable(false);
			tpsRadio.setFocusable(false);
			mapRadio.setFocusable(false);
			this.setFocusable(true);
			this.requestFocus();
		}

		/************** Ignition Mouse Press ********************/
		if (rpmRadio.isSelected()) {
			// Check whether the mouse is over a blob
			ignitionIterator = ignitionPoints.listIterator();
			// Cleared first so a press away from every point starts no drag.
			draggedIgnition = null;
			Marker deleteIgnition = null;
			while (ignitionIterator.hasNext()) {
				Marker point = ignitionIterator.next();
				if (point.contains(e.getX(), e.getY())) {
					if (e.getButton() == MouseEvent.BUTTON1) {
						// Mouse is over a ignition blob
						draggedIgnition = point;
						selectedIgnition = draggedIgnition;
						selectedIndex = ignitionPoints
								.indexOf(selectedIgnition);
						dragging = true;
						// After next, previousIndex is the hit point's index and nextIndex the one
						// after it. For hit index 2 of four points, dragMinX is point 1's centre
						// and dragMaxX point 3's left edge; the first point uses marginLeft and
						// the last uses plotWidth.
						if (ignitionIterator.hasPrevious()) {
							if (ignitionIterator.previousIndex() > 0) {
								dragMinX = (int) ignitionPoints.get(
										ignitionIterator.previousIndex() - 1)
										.centerX();
							} else {
								dragMinX = marginLeft;
							}
						}
						if (ignitionPoints.size() > ignitionIterator
								.nextIndex()) {
							dragMaxX = ignitionPoints.get(
									ignitionIterator.nextIndex()).x;
						} else {
							dragMaxX = plotWidth;
						}
					} else {
						if (point == ignitionPoints.get(0)
								|| point == ignitionPoints
								.get(ignitionPoints.size() - 1))
							continue;
						else
							deleteIgnition = point;
					}
				}
			}
			if (deleteIgnition != null) {
				// If there is a blob to delete, then delete it and redraw
				sendButton.setBackground(Color.RED);
				// Removing a point at or before the selection shifts later points left, so the
				// index is decremented to stay on the same point: with selectedIndex 3, deleting
				// index 1 leaves 2. Deleting the selected point itself moves the index to the
				// point before it.
				if (ignitionPoints.indexOf(deleteIgnition) <= selectedIndex)
					selectedIndex--;
				ignitionPoints.remove(deleteIgnition);
				repaint();
			}
		}
		/*************** TPS Mouse Press ********************/
		if (tpsRadio.isSelected()) {
			// Check whether the mouse is over a blob
			tpsIterator = tpsPoints.listIterator();
			draggedTps = null;
			ValueBar deleteTps = null;
			while (tpsIterator.hasNext()) {
				ValueBar point = tpsIterator.next();
				if (point.contains(e.getX(), e.getY())) {
					if (e.getButton() == MouseEvent.BUTTON1) {
						// Mouse is over a tps blob
						draggedTps = point;
						selectedTps = draggedTps;
						selectedIndex = tpsPoints.indexOf(selectedTps);
						dragging = true;
						if (tpsIterator.hasPrevious()) {
							if (tpsIterator.previousIndex() > 0) {
								dragMinX = (int) tpsPoints.get(
										tpsIterator.previousIndex() - 1)
										.centerX();
							} else {
								dragMinX = marginLeft;
							}
						}
						if (tpsPoints.size() > tpsIterator.nextIndex()) {
							dragMaxX = tpsPoints.get(tpsIterator.nextIndex()).x;
						} else {
							dragMaxX = plotWidth;
						}
					} else {
						if (point == tpsPoints.get(0)
								|| point == tpsPoints.get(tpsPoints
								.size() - 1))
							continue;
						else
							deleteTps = point;
					}

				}
			}
			if (deleteTps != null) {
				// If there is a blob to delete, then delete it and redraw
				sendButton.setBackground(Color.RED);
				if (tpsPoints.indexOf(deleteTps) <= selectedIndex)
					selectedIndex--;
				tpsPoints.remove(deleteTps);
				repaint();
			}
		}
		/******************* MAP Mouse Press ************************/
		if (mapRadio.isSelected()) {
			// Check whether the mouse is over a blob
			mapIterator = mapPoints.listIterator();
			draggedMap = null;
			ValueSlider deleteMap = null;
			while (mapIterator.hasNext()) {
				ValueSlider point = mapIterator.next();
				if (point.contains(e.getX(), e.getY())) {
					if (e.getButton() == MouseEvent.BUTTON1) {
						// Mouse is over a map blob
						draggedMap = point;
						selectedMap = draggedMap;
						selectedIndex = mapPoints.indexOf(selectedMap);
						dragging = true;
						if (mapIterator.hasPrevious()) {
							if (mapIterator.previousIndex() > 0) {
								dragMinX = (int) mapPoints.get(
										mapIterator.previousIndex() - 1)
										.centerX();
							} else {
								dragMinX = marginLeft;
							}
						}
						if (mapPoints.size() > mapIterator.nextIndex()) {
							dragMaxX = mapPoints.get(mapIterator.nextIndex()).x;
						} else {
							dragMaxX = plotWidth;
						}
					} else {
						if (point == mapPoints.get(0)
								|| point == mapPoints
								.get(mapPoints.size() - 1))
							continue;
						else
							deleteMap = point;
					}
				}
			}
			if (deleteMap != null) {
				// If there is a blob to delete, then delete it and redraw
				sendButton.setBackground(Color.RED);
				if (mapPoints.indexOf(deleteMap) <= selectedIndex)
					selectedIndex--;
				mapPoints.remove(deleteMap);
				repaint();
			}
		}
	}

	/**
	 * Snaps the dropped point. Interior TPS and MAP positions are clamped 10 pixels inside the
	 * drag limits when released beyond them, then truncated to a multiple of 10 units: 437 becomes
	 * 430, which is 43 percent or 0.43 bar. Their vertical values stay as dragged.
	 */
	@Override
	public final void mouseReleased(MouseEvent e) {
		/**************** TPS value adjust *****************/
		if (draggedTps != null) {
			if (draggedTps != tpsPoints.get(0)
					&& draggedTps != tpsPoints.get(tpsPoints.size() - 1)) {
				int x = 0;
				if (e.getX() >= dragMaxX) {
					x = (int) xToTps(dragMaxX - 10);
				} else if (e.getX() <= dragMinX) {
					x = (int) xToTps(dragMinX + 10);
				} else
					x = (int) xToTps(e.getX());
				draggedTps.position = (x / 10) * 10;
			}
		}
		/**************** MAP value adjust *****************/
		if (draggedMap != null) {
			if (draggedMap != mapPoints.get(0)
					&& draggedMap != mapPoints.get(mapPoints.size() - 1)) {
				int x = 0;
				if (e.getX() >= dragMaxX) {
					x = (int) xToMap(dragMaxX - 10);
				} else if (e.getX() <= dragMinX) {
					x = (int) xToMap(dragMinX + 10);
				} else
					x = (int) xToMap(e.getX());
				draggedMap.offset = (x / 10) * 10;
			}
		}
		/***************** Ignition value adjust **********************/
		if (draggedIgnition != null) {
			// The level is rounded to the nearest 10 units, one degree, with exact halves going
			// toward zero: 47 becomes 50, 45 becomes 40, -47 becomes -50. It uses the release y,
			// which yToAngle clamps to the axis ends, and applies to end points too.
			int y2 = (int) yToAngle(e.getY());
			System.out.println("AdjAngle = " + y2);

			draggedIgnition.level = (y2 / 10) * 10;
			if (y2 % 10 > 5)
				draggedIgnition.level += 10;
			if (y2 % 10 < -5)
				draggedIgnition.level -= 10;

			if (draggedIgnition != ignitionPoints.get(0)
					&& draggedIgnition != ignitionPoints
					.get(ignitionPoints.size() - 1)) {
				int x = 0;
				if (e.getX() >= dragMaxX)
					x = (int) xToRpm(dragMaxX - 10);
				else if (e.getX() <= dragMinX)
					x = (int) xToRpm(dragMinX + 10);
				else
					x = (int) xToRpm(e.getX());
				// Interior positions round to 100: 2460 becomes 2500 and 2450 stays 2400.
				draggedIgnition.position = (x / 100) * 100;
				// Round to the nearest 100 RPM
				if (x % 100 > 50)
					draggedIgnition.position += 100;
			}
		}

		// Clearing every dragged reference ends the drag for all modes and hides the yellow guides
		// on the repaint.
		draggedIgnition = null;
		draggedTps = null;
		draggedMap = null;
		dragging = false;
		repaint();
	}

	@Override
	public final void mouseEntered(MouseEvent e) {

	}

	@Override
	public final void mouseExited(MouseEvent e) {

	}

	/*
	 * Conversion functions from RPM/ANGLE to x-y coordinates
	 */
	private double angleToY(int angle) {
		// Maps a level to the top edge of a point's cell. Positive levels fill the top
		// plotAngleRange pixels and negatives the rest: with plotHeight 400 and offset 200,
		// plotAngleRange is 200, level 100 maps to 20 + 200 - 100 = 120 and level -100 to 320,
		// each minus half a cell height. With offset 0 the positive range takes the whole height.
		int plotAngleRange = plotHeight * (int) ignitionAngleRange
				/ ((int) negAngleOffset + (int) ignitionAngleRange);
		double y = 0;
		if (angle >= 0)
			y = angle * plotAngleRange / ignitionAngleRange;
		else
			y = angle * (plotHeight - plotAngleRange)
					/ negAngleOffset;
		return plotAngleRange - y + marginTop
				- Sizes.CELL_HEIGHT / 2;
	}

	/**
	 * Inverse of angleToY for a pointer y, without the half-cell shift; y above the plot gives 200
	 * and below it gives -negAngleOffset. With plotHeight 400, offset 200 and marginTop 20, y =
	 * 120 gives 200 * (220 - 120) / 200 = 100.
	 */
	private double yToAngle(double y) {
		if (y <= marginTop)
			return ignitionAngleRange;
		else if (y > plotHeight + marginTop)
			return -negAngleOffset;
		else {
			double angle = 0;
			int plotAngleRange = plotHeight * (int) ignitionAngleRange
					/ ((int) negAngleOffset + (int) ignitionAngleRange);
			if (y <= plotAngleRange + marginTop)
				angle = ignitionAngleRange
						* (plotAngleRange + marginTop
								- y) / plotAngleRange;
			else
				angle = -1 * ((y - plotAngleRange - marginTop)
						* negAngleOffset)
						/ (plotHeight - plotAngleRange);
			return angle;
		}
	}

	/**
	 * Linear mapping over 0..maxRpm: with plotWidth 740, position 3750 maps to 370 + 30, minus
	 * half a cell width.
	 */
	private double rpmToX(int rpm) {
		return ((double) rpm * (double) plotWidth / maxRpm) + marginLeft
				- Sizes.CELL_WIDTH / 2;
	}

	/**
	 * Inverse of rpmToX for a pointer x, with no half-cell shift and no clamping.
	 */
	private double xToRpm(double x) {
		return ((x - marginLeft) * maxRpm) / plotWidth;
	}

	/**
	 * TPS and MAP values grow downward: 0 is the plot top and 200 the bottom, so value 100 lands
	 * at mid-height.
	 */
	private double tpsToY(int tpsval) {
		return ((double) tpsval * (double) plotHeight / tpsAngleRange) + marginTop
				- Sizes.CELL_HEIGHT / 2;

	}

	/**
	 * Inverse of tpsToY without clamping; the mouse handlers that call it first check that the
	 * pointer is inside the plot.
	 */
	private double yToTps(double y) {

		return ((y - marginTop) * tpsAngleRange) / plotHeight;
	}

	/**
	 * Maps 0..1000 tenths of a percent across the plot width.
	 */
	private double tpsToX(int pos) {
		return ((double) pos * (double) plotWidth / tpsRangeX) + marginLeft
				- Sizes.CELL_WIDTH / 2;
	}

	private double xToTps(double x) {
		return ((x - marginLeft) * tpsRangeX) / plotWidth;
	}

	private double mapToY(int tpsval) {
		return ((double) tpsval * (double) plotHeight / mapAngleRange) + marginTop
				- Sizes.CELL_HEIGHT / 2;
	}

	/**
	 * Maps 0..4000 MAP units across the plot width.
	 */
	private double mapToX(int pos) {
		return ((double) pos * (double) plotWidth / mapRangeX) + marginLeft
				- Sizes.CELL_WIDTH / 2;
	}

	/**
	 * Inverse of mapToX for a pointer x.
	 */
	private double xToMap(double x) {
		return ((x - marginLeft) * mapRangeX) / plotWidth;
	}

	private double yToMap(double y) {

		return ((y - marginTop) * mapAngleRange) / plotHeight;
	}

	/**
	 * Radio buttons switch the active curve, its grid counts and labeler, and select its first
	 * point. Send, LPG, CNG and Reset push all three maps after any loading and clear the red
	 * unsent marker; Read requests only the map of the selected mode.
	 */
	@Override
	public final void actionPerformed(ActionEvent evt) {
		if (evt.getSource() == rpmRadio) {
			currentAngleGridCount = angleGridCount;
			gridCount = 16;
			selectedIndex = 0;
			// The first point becomes the selected one so its values print at once.
			selectedIgnition = ignitionPoints.get(selectedIndex);
			labeler = rpmLabeler;
		} else if (evt.getSource() == tpsRadio) {
			currentAngleGridCount = 21;
			gridCount = 11;
			selectedIndex = 0;
			selectedTps = tpsPoints.get(selectedIndex);
			labeler = tpsLabeler;
		} else if (evt.getSource() == mapRadio) {
			currentAngleGridCount = 21;
			gridCount = 11;
			selectedIndex = 0;
			selectedMap = mapPoints.get(selectedIndex);
			labeler = mapLabeler;
		}
		// Send Button
		else if (evt.getSource() == sendButton) {
			sendButton.setBackground(null);
			sendAll();
		} else if (evt.getSource() == lpgButton) {
			loadDefaults();
			sendButton.setBackground(null);

			sendAll();
		} else if (evt.getSource() == cngButton) {
			// CNG loads the same tables as loadDefaults except the ignition angle between 1000 and
			// 3000 RPM, 12 instead of 6.
			loadIgnition(
					mainApp.messageParser
							.parsePoints("{\"POI\":5,\"AR\":\"[[500,0],[1000,0],[1000,12],[3000,12],[8000,0]]\"}"));
			loadTps(
					mainApp.messageParser
							.parsePoints("{\"POI\":2,\"AR\":\"[[0,100],[1000,100]]\"}"));
			loadMap(
					mainApp.messageParser
							.parsePoints("{\"POI\":4,\"AR\":\"[[0,0],[350,0],[900,100],[4000,100]]\"}"));
			sendButton.setBackground(null);

			sendAll();
		} else if (evt.getSource() == readButton) {
			if (rpmRadio.isSelected())
				mainApp.serialLink.sendFrame("RMAP=GET");
			if (tpsRadio.isSelected())
				mainApp.serialLink.sendFrame("TMAP=GET");
			if (mapRadio.isSelected())
				mainApp.serialLink.sendFrame("MMAP=GET");

		} else if (evt.getSource() == resetButton) {
			sendButton.setBackground(null);

			// Restores the same two-point curves the constructor builds and sends them.
			ignitionPoints.clear();
			ignitionPoints.add(new Marker(0, 0));
			ignitionPoints.add(new Marker(7500, 0));

			tpsPoints.clear();
			tpsPoints.add(new ValueBar(0, 100));
			tpsPoints.add(new ValueBar(1000, 100));

			mapPoints.clear();
			mapPoints.add(new ValueSlider(0, 100));
			mapPoints.add(new ValueSlider(4000, 100));
			selectedIndex = 0;

			sendAll();

			repaint();

		}

		repaint();
	}

	/**
	 * Replaces the TPS points with a parsed table of position and value rows. An empty table
	 * leaves the current points untouched. Rows are added in table order without sorting, and each
	 * value is stored as 200 minus the table value, the inverse of sendTpsMap.
	 */
	public final void loadTps(PointTable records) {
		if (records.count == 0)
			return;
		selectedIndex = 0;
		tpsPoints.clear();
		for (int i = 0; i < records.count; i++) {
			tpsPoints.add(new ValueBar(records.table[i][0], 200.0 - records.table[i][1]));
		}
		repaint();
	}

	/**
	 * Replaces the ignition points, shifting RPM down by 500 and multiplying degrees by 10: row
	 * [1000, 6] becomes position 500, level 60. If any level is negative the checkbox is checked,
	 * whose listener sets the offset to 200 and the grid to 41 lines.
	 */
	public final void loadIgnition(PointTable records) {
		if (records.count == 0)
			return;
		selectedIndex = 0;
		ignitionPoints.clear();
		for (int i = 0; i < records.count; i++) {
			ignitionPoints.add(new Marker(records.table[i][0] - 500,
					records.table[i][1] * 10));
		}
		double min = ignitionPoints.stream()
				.mapToDouble(Marker::getLevel)
				.min().orElse(Double.MAX_VALUE);
		if (min < 0)
			negAngleCheckBox.setSelected(true);

		repaint();

	}

	/**
	 * Same conversion as loadTps, applied to the MAP points.
	 */
	public final void loadMap(PointTable records) {
		if (records.count == 0)
			return;
		selectedIndex = 0;
		mapPoints.clear();
		for (int i = 0; i < records.count; i++) {
			mapPoints.add(new ValueSlider(records.table[i][0], 200.0 - records.table[i][1]));
		}
		repaint();
	}

	/**
	 * Sends the ignition points as one frame of rpm:degrees pairs, adding back the 500 offset and
	 * dividing the level by 10 with truncation toward zero, so level 65 sends 6. The defaults give
	 * RMAP=MAP=[500:0,8000:0]. The substring drops the trailing comma and needs at least one
	 * point.
	 */
	public final void sendIgnitionMap() {
		String mm = "";
		ignitionIterator = ignitionPoints.listIterator();
		while (ignitionIterator.hasNext()) {
			Marker mark = ignitionIterator.next();
			mm += (int) (mark.position + 500.0) + ":" + (int) mark.level / 10
					+ ",";
		}

		mainApp.serialLink.sendFrame("RMAP=MAP=[" + mm.substring(0, mm.length() - 1) + "]");
		System.out.println(mm);
	}

	/**
	 * Sends position:table-value pairs, undoing the 200-minus conversion of loadTps: the defaults
	 * give TMAP=MAP=[0:100,1000:100].
	 */
	public final void sendTpsMap() {
		String mm = "";
		tpsIterator = tpsPoints.listIterator();
		while (tpsIterator.hasNext()) {
			ValueBar mark = tpsIterator.next();
			mm += (int) mark.position + ":" + (int) (200.0 - mark.value)
					+ ",";
		}

		mainApp.serialLink.sendFrame("TMAP=MAP=[" + mm.substring(0, mm.length() - 1) + "]");
		System.out.println(mm);
	}

	/**
	 * Same format as sendTpsMap with the MMAP prefix and offsets as positions.
	 */
	public final void sendMapMap() {
		String mm = "";
		mapIterator = mapPoints.listIterator();
		while (mapIterator.hasNext()) {
			ValueSlider mark = mapIterator.next();
			mm += (int) mark.offset + ":" + (int) (200.0 - mark.value) + ",";
		}

		mainApp.serialLink.sendFrame("MMAP=MAP=[" + mm.substring(0, mm.length() - 1) + "]");
		System.out.println(mm);
	}

	// Keyboard controls: Up/Down arrows and PageUp/PageDown/Home/End = level,
	// Left/Right arrows = move point, Ctrl + Left/Right = select point,
	// Shift + Left/Right = change map (RPM/TPS/MAP)
	@Override
	public final void keyPressed(KeyEvent keyEvt) {

		// Keys act only while the map panel is the selected tab. Up and Down change the selected
		// point one step, PageUp, PageDown, Home and End by large steps or to the limits as the
		// point type decides; Insert and Delete add or remove points, Ctrl with Left or Right
		// moves the selection with wraparound, Shift with Left or Right cycles modes, and plain
		// Left or Right shifts an interior point sideways.
		if (mainApp.tabs.getSelectedComponent() == mainApp.mapPanel) {
			Adjustable selectedPoint;
			int maxIndex;
			// The selected point is fetched before any key is handled, so selectedIndex must be
			// valid for the active list.
			if (rpmRadio.isSelected()) {
				selectedPoint = ignitionPoints.get(selectedIndex);
				maxIndex = ignitionPoints.size();
			} else if (tpsRadio.isSelected()) {
				selectedPoint = tpsPoints.get(selectedIndex);
				maxIndex = tpsPoints.size();
			} else {
				selectedPoint = mapPoints.get(selectedIndex);
				maxIndex = mapPoints.size();
			}

			if (keyEvt.getKeyCode() == KeyEvent.VK_CONTROL) {
				ctrlDown = true;
			}
			if (keyEvt.getKeyCode() == KeyEvent.VK_SHIFT) {
				shiftDown = true;
			}

			/************Adjust Level PageUp/PageDown***********/
			if (keyEvt.getKeyCode() == KeyEvent.VK_PAGE_DOWN) {
				selectedPoint.decreaseLarge();
				repaint();
			}
			if (keyEvt.getKeyCode() == KeyEvent.VK_PAGE_UP) {
				selectedPoint.increaseLarge();
				repaint();
			}
			/***********Adjust Level Up/Down - Key arrows*******/
			if (keyEvt.getKeyCode() == KeyEvent.VK_UP) {
				// Up calls decrease and Down calls increase; these, unlike PageUp, PageDown, Home
				// and End, turn the send button red.
				sendButton.setBackground(Color.RED);
				selectedPoint.decrease();
				repaint();
			}
			if (keyEvt.getKeyCode() == KeyEvent.VK_DOWN) {
				sendButton.setBackground(Color.RED);
				// The flag is true only while the negative-angle checkbox is both shown and
				// checked.
				selectedPoint.increase(
						negAngleCheckBox.isVisible()
								&& negAngleCheckBox.isSelected());
				repaint();
			}
			/*************HOME END keys************************/
			if (keyEvt.getKeyCode() == KeyEvent.VK_HOME) {
				selectedPoint.setMax();
				repaint();
			}
			if (keyEvt.getKeyCode() == KeyEvent.VK_END) {
				selectedPoint.setMin();
				repaint();
			}

			// Insert key
			if (keyEvt.getKeyCode() == KeyEvent.VK_INSERT) {

				// Insert adds a point halfway between the selected point and the next, copying the
				// selected point's vertical value: positions 1000 and 3000 give 3000 + (1000 -
				// 3000) / 2 = 2000. It needs a following point and fewer than 15 points; after
				// sorting the new point sits at selectedIndex + 1, so the selection stays on the
				// same point.
				if (selectedIndex < 14) {
					/************ RPM ***************/
					if (rpmRadio.isSelected())
						if (selectedIndex < ignitionPoints.size() - 1 && ignitionPoints.size() < rpmMaxPoints) {
							sendButton.setBackground(Color.RED);
							ignitionPoints.add(new Marker(ignitionPoints.get(
									(selectedIndex + 1)).position
									+ (ignitionPoints.get(selectedIndex).position - ignitionPoints
									.get(selectedIndex + 1).position) / 2,
									ignitionPoints.get(selectedIndex).level));
							Collections.sort(ignitionPoints,
									new RpmPointOrder());
							selectedIgnition = ignitionPoints
									.get(selectedIndex);
						}
					/*************** TPS ******************/
					if (tpsRadio.isSelected()) {
						if (selectedIndex < tpsPoints.size() - 1 && tpsPoints.size() < rpmMaxPoints) {
							sendButton.setBackground(Color.RED);
							tpsPoints.add(
									new ValueBar(
									tpsPoints.get((selectedIndex + 1)).position
											+ (tpsPoints.get(selectedIndex).position - tpsPoints
											.get(selectedIndex + 1).position) / 2,
											tpsPoints.get(selectedIndex).value));
							Collections.sort(tpsPoints, new TpsPointOrder());
							selectedTps = tpsPoints.get(selectedIndex);
						}
					}

					/*************** MAP ******************/
					if (mapRadio.isSelected()) {
						if (selectedIndex < mapPoints.size() - 1 && mapPoints.size() < rpmMaxPoints) {
							sendButton.setBackground(Color.RED);
							mapPoints.add(
									new ValueSlider(
									mapPoints.get((selectedIndex + 1)).offset
											+ (mapPoints.get(selectedIndex).offset - mapPoints
											.get(selectedIndex + 1).offset) / 2,
											mapPoints.get(selectedIndex).value));
							Collections.sort(mapPoints, new MapPointOrder());
							selectedMap = mapPoints.get(selectedIndex);
						}
					}

					repaint();
				}
			}
			// Delete
			if (keyEvt.getKeyCode() == KeyEvent.VK_DELETE && selectedIndex > 0
					&& selectedIndex < maxIndex - 1) {
				// Delete works only on interior points; the selection moves to the point that
				// slides into the freed index, the former next point.
				sendButton.setBackground(Color.RED);
				/************** Ignition RPM Map Delete *******************/
				if (rpmRadio.isSelected()) {
					ignitionPoints.remove(selectedIndex);
					selectedIgnition = ignitionPoints.get(selectedIndex);
				}
				/************** TPS Map Delete *******************/
				if (tpsRadio.isSelected()) {
					tpsPoints.remove(selectedIndex);
					selectedTps = tpsPoints.get(selectedIndex);
				}
				/************** MAP Map Delete *******************/
				if (mapRadio.isSelected()) {
					mapPoints.remove(selectedIndex);
					selectedMap = mapPoints.get(selectedIndex);
				}
				repaint();
			}
			// Right
			if (keyEvt.getKeyCode() == KeyEvent.VK_RIGHT) {
				// Shift+Right cycles RPM, TPS, MAP and back; setSelected fires no action event, so
				// the grid counts and labeler are set here as in actionPerformed.
				if (shiftDown) {
					if (rpmRadio.isSelected()) {
						currentAngleGridCount = 21;
						gridCount = 11;
						tpsRadio.setSelected(true);
						labeler = tpsLabeler;
					} else if (tpsRadio.isSelected()) {
						currentAngleGridCount = 21;
						gridCount = 11;
						mapRadio.setSelected(true);
						labeler = mapLabeler;
					} else {
						currentAngleGridCount = angleGridCount;
						gridCount = rpmGridCount;
						rpmRadio.setSelected(true);
						labeler = rpmLabeler;
					}
					selectedIndex = 0;
				} else {
					// Ctrl+Right moves the selection right, wrapping from the last point to the
					// first.
					if (ctrlDown) {
						if (selectedIndex < maxIndex - 1)
							selectedIndex++;
						else
							selectedIndex = 0;
					} else {
						// Only interior points move sideways, matching the mouse rule that end
						// points keep their horizontal value; the neighbour on the side of the
						// move is passed along.
						if (selectedIndex != 0 && selectedIndex < maxIndex - 1) {
							sendButton.setBackground(Color.RED);
							if (rpmRadio.isSelected())
								selectedPoint.scrollRight(ignitionPoints
										.get(selectedIndex + 1).position);
							else if (tpsRadio.isSelected())
								selectedPoint.scrollRight(tpsPoints.get(selectedIndex + 1).position);
							else
								selectedPoint.scrollRight(mapPoints.get(selectedIndex + 1).offset);
						}
					}
				}
				// The selected reference follows selectedIndex so paintComponent highlights and
				// prints the right point.
				if (rpmRadio.isSelected())
					selectedIgnition = ignitionPoints.get(selectedIndex);
				else if (tpsRadio.isSelected())
					selectedTps = tpsPoints.get(selectedIndex);
				else
					selectedMap = mapPoints.get(selectedIndex);
				repaint();

			}
			if (keyEvt.getKeyCode() == KeyEvent.VK_LEFT) {
				// Shift+Left cycles the modes in reverse, RPM to MAP to TPS.
				if (shiftDown) {
					if (rpmRadio.isSelected()) {
						currentAngleGridCount = 21;
						gridCount = 11;
						mapRadio.setSelected(true);
						labeler = mapLabeler;
					} else if (tpsRadio.isSelected()) {
						currentAngleGridCount = angleGridCount;
						gridCount = rpmGridCount;
						rpmRadio.setSelected(true);
						labeler = rpmLabeler;
					} else {
						currentAngleGridCount = 21;
						gridCount = 11;
						tpsRadio.setSelected(true);
						labeler = tpsLabeler;
					}
					selectedIndex = 0;
				} else {
					// Ctrl+Left wraps from the first point to the last.
					if (ctrlDown) {
						if (selectedIndex > 0)
							selectedIndex--;
						else
							selectedIndex = maxIndex - 1;
					} else {
						if (selectedIndex != 0 && selectedIndex < maxIndex - 1) {
							sendButton.setBackground(Color.RED);
							if (rpmRadio.isSelected())
								selectedPoint.scrollLeft(ignitionPoints.get(selectedIndex - 1).position);
							else if (tpsRadio.isSelected())
								selectedPoint.scrollLeft(tpsPoints.get(selectedIndex - 1).position);
							else
								selectedPoint.scrollLeft(mapPoints.get(selectedIndex - 1).offset);
						}
					}
				}
				if (rpmRadio.isSelected())
					selectedIgnition = ignitionPoints.get(selectedIndex);
				else if (tpsRadio.isSelected())
					selectedTps = tpsPoints.get(selectedIndex);
				else
					selectedMap = mapPoints.get(selectedIndex);
				repaint();
			}
		}
	}

	/**
	 * Loads the stock tables through the message parser without sending them: ignition at 0
	 * degrees from 500 RPM, stepping to 6 degrees at 1000 RPM, held to 3000 and falling to 0 at
	 * 8000; TPS flat at 100; MAP at 0 up to 350, rising to 100 at 900 and held to 4000.
	 */
	final void loadDefaults() {
				loadIgnition(
				mainApp.messageParser
						.parsePoints("{\"POI\":5,\"AR\":\"[[500,0],[1000,0],[1000,6],[3000,6],[8000,0]]\"}"));
				loadTps(
				mainApp.messageParser
						.parsePoints("{\"POI\":2,\"AR\":\"[[0,100],[1000,100]]\"}"));
				loadMap(
					mainApp.messageParser
						.parsePoints("{\"POI\":4,\"AR\":\"[[0,0],[350,0],[900,100],[4000,100]]\"}"));
	}

	@Override
	@SuppressWarnings("EmptyMethod")
	public final void keyTyped(KeyEvent keyEvt) {

	}

	/**
	 * Clears the modifier flags whatever tab is shown, while keyPressed sets them only on the map
	 * tab.
	 */
	@Override
	public final void keyReleased(KeyEvent arg0) {
		if (arg0.getKeyCode() == KeyEvent.VK_CONTROL) {
			ctrlDown = false;
		}
		if (arg0.getKeyCode() == KeyEvent.VK_SHIFT) {
			shiftDown = false;
		}

	}

	/**
	 * Orders ignition points by ascending position; Collections.sort is stable, so points with
	 * equal positions keep their relative order.
	 */
	final class RpmPointOrder implements Comparator {

		@Override
		public final int compare(Object pt1, Object pt2) {
			Marker pointA = (Marker) pt1;
			Marker pointB = (Marker) pt2;
			if (pointA.position < pointB.position) {
				return -1;
			} else if (pointA.position > pointB.position) {
				return 1;
			} else {
				return 0;
			}
		}
	}

	/**
	 * Same ordering for TPS points by position.
	 */
	final class TpsPointOrder implements Comparator {

		@Override
		public final int compare(Object pt1, Object pt2) {
			ValueBar pointA = (ValueBar) pt1;
			ValueBar pointB = (ValueBar) pt2;
			if (pointA.position < pointB.position) {
				return -1;
			} else if (pointA.position > pointB.position) {
				return 1;
			} else {
				return 0;
			}
		}

	}

	/**
	 * Same ordering for MAP points by offset.
	 */
	final class MapPointOrder implements Comparator {

		@Override
		public final int compare(Object pt1, Object pt2) {
			ValueSlider pointA = (ValueSlider) pt1;
			ValueSlider pointB = (ValueSlider) pt2;
			if (pointA.offset < pointB.offset) {
				return -1;
			} else if (pointA.offset > pointB.offset) {
				return 1;
			} else {
				return 0;
			}
		}

	}

	/**
	 * Sends the ignition, TPS and MAP frames in that order with a 200 ms pause after each,
	 * blocking the calling thread for about 600 ms; an interrupt prints its stack trace and skips
	 * the remaining sends.
	 */
	public final void sendAll() {
		try {
			sendIgnitionMap();
			Thread.sleep(200);
			sendTpsMap();
			Thread.sleep(200);
			sendMapMap();
			Thread.sleep(200);

		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Supplies grid labels by line index: vertical-axis indexes count down from the top line,
	 * horizontal-axis ones from the left.
	 */
	private interface AxisLabeler {

		String verticalLabel(int i);

		String horizontalLabel(int i);

	}

	final class IgnitionLabels implements AxisLabeler {

		@Override
		public final String verticalLabel(int i) {
			// Line i reads 20 - i degrees, one degree per line: with 41 lines the labels run from
			// 20 to -20.
			return 20 - i + "\u00b0";
		}

		@Override
		public final String horizontalLabel(int i) {
			// Vertical line i sits at stored position i * 500 and is labelled with the 500 offset
			// added: 500, 1000, up to 8000 for 16 lines.
			return String.valueOf(i * 500 + 500);
		}
	}

	final class TpsLabels implements AxisLabeler {

		@Override
		public final String verticalLabel(int i) {
			String s = null;
			double d = ((20 - i) / 10.0);
			if (d > 0.0)
				s = String.format("%.1f", d);
			else
				s = "0";
			return s;
		}

		@Override
		public final String horizontalLabel(int i) {
			// Eleven lines give 0 to 100 percent in steps of 10.
			return i * 10 + "%";
		}
	}

	final class MapLabels implements AxisLabeler {

		@Override
		public final String verticalLabel(int i) {
			String s = null;
			double d = ((20 - i) / 10.0);
			if (d > 0.0)
				s = String.format("%.1f", d);
			else
				s = "0";
			return s;
		}

		@Override
		public final String horizontalLabel(int i) {
			// Steps of 0.4 bar, so 11 lines give 0.0bar to 4.0bar, matching mapRangeX of 4000
			// thousandths.
			return String.format("%.1f",
					i * 40.0F / 100.0F) + "bar";
		}
	}

}
