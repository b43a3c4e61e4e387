/*
 * Builds a Swing panel of engine-emulation settings in eight fixed-position sections. User actions
 * become commands on the parent's serial link, and public setters let values reported by the
 * device move the same controls. Most input runs through the single actionPerformed dispatcher.
 * The emulation, map, start-stop and slider controls have their own anonymous listeners. Setters
 * that change a combo for the device first raise a one-shot skip flag, so the action event the
 * change fires is not sent back to the device. A crank scan disables the scan and cam-enable
 * controls and arms a 15.5 s timer; onCrankScanDone or the timer's firing re-enables them through
 * resetScanControls.
 */
package com.brividex;

import java.awt.event.ActionEvent;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * Engine settings panel.
 *
 * Contains the engine-configuration controls: emulation mode, ignition angle,
 * gas delay, tooth adaptation, crank/camshaft scan, TPS calibration and
 * sequential switch settings.
 *
 * Uses a back-reference to the parent app for translations and serial-link calls.
 */
public final class EngineSettingsPanel extends javax.swing.JPanel implements java.awt.event.ActionListener {

    // ── Back-reference ─────────────────────────────────────────────────────
    app mainApp;   // parent application

    /**
     * Fires 15.5 s after a crank scan request is sent successfully. This panel is its listener, so
     * the timeout is handled in actionPerformed. onCrankScanDone and onCamScanDone both stop it.
     */
    javax.swing.Timer crankTimeoutTimer;
    /**
     * Its items are modeNames, so selected indexes 0, 1 and 2 are OFF, ON and AUTO. The selected
     * string itself is what sendMove receives.
     */
    private javax.swing.JComboBox<String> modeCombo;
    /**
     * setMapButton hides this combo and its label while the map button shows ON, and shows them
     * again when it shows OFF.
     */
    javax.swing.JComboBox<Integer> angleCombo;
    private javax.swing.JComboBox<Integer> rpmCombo;
    /**
     * Holds delays in seconds. actionPerformed sends them as whole thousandths, and selectGasDelay
     * takes the same thousandths back.
     */
    javax.swing.JComboBox<Float> gasDelayCombo;
    javax.swing.JComboBox<Integer> toothAdaptCombo;
    javax.swing.JComboBox<Float> adaptSpeedCombo;
    /**
     * Stays hidden until tpsManualBox is ticked. Its value then replaces the device reading when
     * the matching set button is pressed.
     */
    private javax.swing.JComboBox<Float> tpsMinCombo;
    private javax.swing.JComboBox<Float> tpsMaxCombo;
    /**
     * Both phase combos share phaseItems, and each is sent as hundredths in its own PHxL frame.
     */
    javax.swing.JComboBox<Float> cam1PhaseCombo;
    javax.swing.JComboBox<Float> cam2PhaseCombo;
    javax.swing.JCheckBox tpsManualBox;

    /**
     * The order is significant: selectMode selects by index into this array, so a device mode id
     * of 2 selects AUTO.
     */
    String[] modeNames = {"OFF", "ON", "AUTO"};
    /**
     * selectAngle matches a device value divided by 100 against these degrees. A value with no
     * match leaves the combo unchanged.
     */
    private Integer[] angleItems = {-10, -5, 0, 3, 6, 9, 12, 15, 18, 21, 24, 27, 30};
    /**
     * These are the crank scan speeds. The chosen one is sent as SCN=<rpm>, and the first one,
     * 700, is the default.
     */
    private Integer[] rpmItems = {700, 800, 900, 1000, 1100, 1200, 1300, 1400, 1500, 1600, 1700, 1800, 1900, 2000};
    /**
     * These are 21 delays from 0.0 to 10.0 in 0.5 steps. Each is exactly representable as a float,
     * which lets selectFloatItem find them with equals.
     */
    private Float[] gasDelayItems = {0.0f, 0.5f, 1.0f, 1.5f, 2.0f, 2.5f, 3.0f, 3.5f, 4.0f, 4.5f, 5.0f, 5.5f, 6.0f, 6.5f, 7.0f, 7.5f, 8.0f, 8.5f, 9.0f, 9.5f, 10.0f};
    /**
     * selectToothAdaptForCrank only produces 10, 20, 30 or 40, and all four are present here.
     */
    private Integer[] toothAdaptItems = {10, 15, 20, 25, 30, 35, 40, 45, 50};
    /**
     * selectAdaptSpeed matches an int converted to float, so only whole values 1 to 10 can be
     * selected from the device side.
     */
    private Float[] adaptSpeedItems = {1f, 2f, 3f, 4f, 5f, 6f, 7f, 8f, 9f, 10f};
    /**
     * The constructor fills this with 51 values from 0.0 to 5.0 in 0.1 steps. Both manual TPS
     * combos share it.
     */
    private Float[] tpsVoltItems;
    /**
     * The constructor fills this with 40 phases from 0.25 to 10.0 in 0.25 steps.
     */
    Float[] phaseItems;

    /**
     * Holds the scan speed last read from rpmCombo. It is read again from the combo right before
     * each scan frame is sent.
     */
    private int crankScanRpm;
    javax.swing.JButton setMaxTpsButton;
    javax.swing.JButton setMinTpsButton;
    SpeedGauge tpsGraph;
    javax.swing.JButton startCrankScanButton;
    javax.swing.JButton readCrankButton;
    javax.swing.JCheckBox cam1UseBox;
    javax.swing.JCheckBox cam1PhaseShiftBox;
    javax.swing.JCheckBox cam1FastPhaseBox;
    javax.swing.JButton cam1ScanButton;
    javax.swing.JButton cam1PatternButton;
    javax.swing.JLabel cam1WarnIcon;
    private javax.swing.JLabel cam1ScanIcon;
    javax.swing.JLabel crankToothLabel;
    javax.swing.JLabel cam1ToothLabel;
    javax.swing.JLabel cam2ToothLabel;
    VoltageBarPanel tpsBar;
    javax.swing.JCheckBox cam2UseBox;
    javax.swing.JCheckBox cam2PhaseShiftBox;
    javax.swing.JCheckBox cam2FastPhaseBox;
    javax.swing.JButton cam2ScanButton;
    javax.swing.JButton cam2PatternButton;
    javax.swing.JLabel cam2WarnIcon;
    private javax.swing.JLabel cam2ScanIcon;
    private javax.swing.JLabel crankScanIcon;
    /**
     * Holds the current TPS limits in volts, printed together in tpsVoltLabel. They are set from
     * device readings by setMinTps/setMaxTps or from the manual combos by the set buttons.
     */
    float tpsMinVolt = 0, tpsMaxVolt = 0;
    javax.swing.JCheckBox adaptBox;
    javax.swing.JButton mapButton;
    javax.swing.JPanel tpsPanel;
    javax.swing.JPanel cam1Panel;
    javax.swing.JPanel cam2Panel;
    javax.swing.JPanel genericPanel;
    javax.swing.JPanel advancePanel;
    javax.swing.JPanel crankPanel;
    javax.swing.JPanel switchPanel;
    javax.swing.JPanel diagPanel;

    /**
     * Each flag suppresses exactly one action event from its combo. A programmatic select sets it,
     * and the handler clears it after the check, whether or not anything was sent.
     */
    private boolean skipGasDelayEvent = false;
    private boolean skipModeEvent = false;
    private boolean skipAngleEvent = false;
    private boolean skipToothAdaptEvent = false;
    private boolean skipAdaptSpeedEvent = false;
    /**
     * The phase combos follow the same one-shot rule. Unlike the other flags, these two are
     * package-visible.
     */
    boolean skipCam1PhaseEvent = false;
    boolean skipCam2PhaseEvent = false;
    private java.awt.Font labelFont;
    javax.swing.JRadioButton gasHighRadio;
    javax.swing.JRadioButton gasLowRadio;
    private javax.swing.ButtonGroup gasGroup;
    javax.swing.JLabel gasActiveLabel;
    private javax.swing.JRadioButton baud57600Radio;
    private javax.swing.JRadioButton baud115200Radio;
    private javax.swing.ButtonGroup baudGroup;
    javax.swing.JRadioButton hall5vRadio;
    javax.swing.JRadioButton hall4vRadio;
    private javax.swing.ButtonGroup hallGroup;
    javax.swing.JLabel hallVoltLabel;
    private javax.swing.JLabel rs232Label;
    javax.swing.JLabel crankScanLabel;
    javax.swing.JLabel angleLabel;
    javax.swing.JLabel moveLabel;
    javax.swing.JLabel gasDelayLabel;
    javax.swing.JLabel adaptSpeedLabel;
    javax.swing.JLabel toothAdaptLabel;
    javax.swing.JButton emulOnOffButton;
    javax.swing.JCheckBox startStopBox;
    /**
     * The slider works in units of 10 RPM above 400, so its range of 1 to 30 shows as 410 to 700
     * RPM.
     */
    javax.swing.JSlider rpmSlider;
    javax.swing.JLabel downLimitLabel;
    javax.swing.JLabel rpmValueLabel;
    /**
     * Debounces rpmSlider. It is non-repeating and is restarted on every value change, so only a
     * value left still for 500 ms is sent.
     */
    javax.swing.Timer sliderTimer;
    /**
     * Decides whether the next debounced slider value is sent. setAdaptRpm clears it for a
     * device-reported value, and the timer sets it back to true after every firing.
     */
    private boolean adaptEnabled = true;
    /**
     * Holds the last tooth counts from scans or the device, each mirrored in its tooth label.
     */
    public int crankTooth = 0, cam1Tooth = 0, cam2Tooth = 0;

    SensorStatusPanel diagLed;
    private javax.swing.JLabel tpsVoltLabel;

    /**
     * Stores all three counts and rewrites each label as the translated tooth caption, " = " and
     * the number. The constructor calls it with zeros, so the mainApp field must already be
     * assigned by then.
     */
    final void setToothCounts(int Crank_tooth, int cam1_tooth, int cam2_tooth) {
        crankTooth = Crank_tooth;
        cam1Tooth = cam1_tooth;
        cam2Tooth = cam2_tooth;
        crankToothLabel.setText(mainApp.translate("Settings.Tooth") + " = " + Crank_tooth);
        cam1ToothLabel.setText(mainApp.translate("Settings.Tooth") + " = " + cam1_tooth);
        cam2ToothLabel.setText(mainApp.translate("Settings.Tooth") + " = " + cam2_tooth);
    }

    /**
     * onCrankScanDone uses this to update only the crank count and its label.
     */
    private void setCrankTooth(int tooth) {
        crankTooth = tooth;
        crankToothLabel.setText(mainApp.translate("Settings.Tooth") + " = " + tooth);
    }

    /**
     * onCamScanDone uses this and setCam2Tooth to update one camshaft count and its label.
     */
    private void setCam1Tooth(int tooth) {
        cam1Tooth = tooth;
        cam1ToothLabel.setText(mainApp.translate("Settings.Tooth") + " = " + cam1Tooth);
    }

    private void setCam2Tooth(int tooth) {
        cam2Tooth = tooth;
        cam2ToothLabel.setText(mainApp.translate("Settings.Tooth") + " = " + cam2Tooth);
    }

    /**
     * Converts a device reading to volts as volt / 1000 × 5.7, so 500 becomes 2.85. It moves the
     * bar's left marker and reprints both limits with two decimals, and the max keeps its last
     * value.
     */
    final void setMinTps(int volt) {
        tpsMinVolt = volt / 1000.0f * 5.7f;
        tpsBar.setLeftVoltage(tpsMinVolt);
        tpsVoltLabel.setText("TPS min = " + String.format("%.2f", tpsMinVolt) + "[V] TPS max = " + String.format("%.2f", tpsMaxVolt) + "[V]");
    }

    /**
     * Mirrors setMinTps for the upper limit: a reading of 1000 becomes 5.70 V on the right marker.
     */
    final void setMaxTps(int volt) {
        System.out.println("Set tps max");
        tpsMaxVolt = volt / 1000.0f * 5.7f;
        tpsBar.setRightVoltage(tpsMaxVolt);
        tpsVoltLabel.setText("TPS min = " + String.format("%.2f", tpsMinVolt) + "[V] TPS max = " + String.format("%.2f", tpsMaxVolt) + "[V]");
    }

    /**
     * Applies a start-stop RPM reported by the device or the map. A positive value ticks the box
     * and moves the slider. Zero or less only unticks the box, sends nothing and leaves the slider
     * value as it was.
     */
    public final void setAdaptRpm(int rpm, boolean fromMap) {
        if (rpm > 0) {
            // If rpm equals the current value, setValue fires no change event, so the flag is
            // simply true. Otherwise, unless the value came from the map, the cleared flag makes
            // the debounced send skip this value instead of echoing it.
            adaptEnabled = fromMap || rpm == rpmSlider.getValue();
            startStopBox.setSelected(true);
            // The slider model clamps rpm into 1 to 30. If the value actually changes, the change
            // listener starts the debounce timer.
            rpmSlider.setValue(rpm);
            updateRpmLabel(rpm);
        } else {
            startStopBox.setSelected(false);
        }
        // In both branches the slider and its two labels follow the box's final state.
        rpmSlider.setVisible(startStopBox.isSelected());
        downLimitLabel.setVisible(startStopBox.isSelected());
        rpmValueLabel.setVisible(startStopBox.isSelected());
    }

    /**
     * Shows 400 + 10 × the slider value, so 15 gives "550 RPM". Zero or a negative value gives "0
     * RPM".
     */
    private void updateRpmLabel(int sliderValue) {
        rpmValueLabel.setText(((sliderValue > 0) ? (400 + sliderValue * 10) : 0) + " RPM");
    }

    /**
     * Builds every section with absolute bounds and registers this panel as listener for most
     * controls. It also sets the serial link to 57600 baud, so mainApp.serialLink must exist
     * before construction.
     */
    public EngineSettingsPanel(app mainApp) {
        this.setPreferredSize(new java.awt.Dimension(550, 710));
        this.labelFont = new java.awt.Font("SansSerif", java.awt.Font.BOLD, 16);
        this.tpsVoltItems = new Float[51];
        for (int item = 0; item < 51; item++) {
            // For example, index 37 gives 3.7f and index 50 gives 5.0f.
            this.tpsVoltItems[item] = item / 10.0f;
        }
        // Adding 0.25 forty times runs from 0.25 to 10.0. Multiples of 0.25 are exact in float, so
        // the sums do not drift and phase × 100 stays a whole number in the PH1L/PH2L frames.
        phaseItems = new Float[40];
        Float value = 0.25f;
        for (int i = 0; i < 40; i++) {
            phaseItems[i] = value;
            value += 0.25f;
        }
        // The constructor parameter shadows this field. setToothCounts reads the field, so this
        // assignment must come before that call below.
        this.mainApp = mainApp;   // store back-reference to parent app
        crankToothLabel = new javax.swing.JLabel();
        cam1ToothLabel = new javax.swing.JLabel();
        cam2ToothLabel = new javax.swing.JLabel();
        crankToothLabel.setFont(labelFont);
        cam1ToothLabel.setFont(labelFont);
        cam2ToothLabel.setFont(labelFont);
        setToothCounts(0, 0, 0);

        // Matches rpmCombo's initially selected first item, 700, until the user picks another.
        crankScanRpm = rpmItems[0];

        //elabelem zmiany funkcji wyjścia
        moveLabel = new javax.swing.JLabel(mainApp.translate("Settings.MoveLabel"));
        // Every child uses setBounds because the panels it sits in use a null layout.
        moveLabel.setBounds(190, 20, 130, 30);
        moveLabel.setHorizontalAlignment(javax.swing.JLabel.RIGHT);

        modeCombo = new javax.swing.JComboBox<String>(modeNames);
        modeCombo.addActionListener(this);
        modeCombo.setBounds(330, 20, 100, 30);

        readCrankButton = new javax.swing.JButton(mainApp.translate("Settings.bCrank_Read"));
        readCrankButton.setBounds(420, 20, 125, 30);
        readCrankButton.addActionListener(this);
        // Stays hidden; if shown, a click sends CRANCK=GET.
        readCrankButton.setVisible(false);

//--------------------------------------------------------------------------------------------------------------------------

        diagPanel = new javax.swing.JPanel();
        // With the null layout, each section's rectangle is final. The eight sections stack top to
        // bottom at y 5, 90, 150, 230, 310, 420, 490 and 590, inside the 550 × 710 preferred size.
        diagPanel.setLayout(null);
        diagPanel.setBounds(0, 590, 550, 60);
        diagPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(mainApp.translate("Settings.Daig_Panel")));

        diagLed = new SensorStatusPanel(mainApp);
        diagLed.setLocation(325, 15);

        diagPanel.add(diagLed);

        // The background colour serves as the emulation state: red for off. The text starts as OFF
        // to match.
        emulOnOffButton = new javax.swing.JButton(mainApp.translate("Settings.JB_EmulOnOff") + ": OFF");
        emulOnOffButton.setBounds(110, 15, 200, 30);
        emulOnOffButton.setBackground(java.awt.Color.RED);
        emulOnOffButton.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent ev) {
                if (ev.getSource() == emulOnOffButton) {
                    // On red a click requests AUTO, and on any other colour it requests OFF. This
                    // handler changes neither the colour nor the text.
                    if (emulOnOffButton.getBackground().equals(java.awt.Color.RED)) {
                        mainApp.serialLink.sendMove("AUTO");
                    } else {
                        mainApp.serialLink.sendMove("OFF");
                    }
                }
            }

        });

        diagPanel.add(emulOnOffButton);

//--------------------------------------------------------------------------------------------------------------------------

        genericPanel = new javax.swing.JPanel();
        genericPanel.setLayout(null);
        genericPanel.setBounds(0, 5, 550, 85);
        genericPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(mainApp.translate("Settings.Generic_Panel")));

        // Starts red with OFF text. setMapButton switches it between red and green.
        mapButton = new javax.swing.JButton(mainApp.translate("Settings.cb_UseMapBut") + ": OFF");
        mapButton.setBounds(10, 45, 200, 30);
        mapButton.setBackground(java.awt.Color.RED);
        mapButton.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent ev) {
                if (ev.getSource() == mapButton) {
                    // Green means the map is in use, so a click sends RMAP=USE=3; otherwise it
                    // sends RMAP=USE=1. Only setMapButton recolours the button.
                    if (mapButton.getBackground().equals(java.awt.Color.GREEN)) {
                        mainApp.serialLink.sendFrame("RMAP=USE=3");
                    } else {
                        mainApp.serialLink.sendFrame("RMAP=USE=1");
                    }
                }
            }

        });

        angleLabel = new javax.swing.JLabel(mainApp.translate("Settings.AngleLabel"), javax.swing.JLabel.RIGHT);
        angleLabel.setBounds(275, 45, 130, 30);
        angleCombo = new javax.swing.JComboBox<Integer>(angleItems);
        angleCombo.setBounds(415, 45, 50, 30);
        angleCombo.addActionListener(this);
        hallVoltLabel = new javax.swing.JLabel(mainApp.translate("Settings.Hall_volt_lab"), javax.swing.JLabel.RIGHT);
        hallVoltLabel.setBounds(10, 15, 155, 20);

        hall4vRadio = new javax.swing.JRadioButton(mainApp.translate("Settings.rb_Hall_4V"));
        hall4vRadio.setBounds(165, 15, 160, 20);
        hall4vRadio.addActionListener(this);
        hall5vRadio = new javax.swing.JRadioButton("5V");
        hall5vRadio.setBounds(324, 15, 50, 20);
        // The ButtonGroup keeps 4 V and 5 V exclusive, with 5 V selected first. Each click sends
        // sendVhal with 4 or 5.
        hall5vRadio.setSelected(true);
        hall5vRadio.addActionListener(this);

        hallGroup = new javax.swing.ButtonGroup();
        hallGroup.add(hall4vRadio);
        hallGroup.add(hall5vRadio);
        genericPanel.add(hallVoltLabel);
        genericPanel.add(hall4vRadio);
        genericPanel.add(hall5vRadio);
        genericPanel.add(mapButton);
        genericPanel.add(angleLabel);
        genericPanel.add(angleCombo);
        genericPanel.add(readCrankButton);

        // Both images stay null if reading throws an IOException. The cam sections test warnImage
        // before creating any of their icons.
        java.awt.image.BufferedImage warnImage = null;
        java.awt.image.BufferedImage scanImage = null;

        //implement the icon being displayed
        try {
            warnImage = javax.imageio.ImageIO.read(getClass().getResource("/img/Wykrzyknik.png"));
            scanImage = javax.imageio.ImageIO.read(getClass().getResource("/img/CamScan.png"));
        } catch (java.io.IOException ex) {
            ex.printStackTrace();
        }

//--------------------------------------------------------------------------------------------------------------------------
        crankScanLabel = new javax.swing.JLabel(mainApp.translate("Settings.CrankScanTittle"), javax.swing.JLabel.RIGHT);
        crankScanLabel.setBounds(5, 25, 60, 20);
        rpmCombo = new javax.swing.JComboBox<Integer>(rpmItems);
        rpmCombo.setBounds(70, 20, 60, 30);
        rpmCombo.addActionListener(this);

        startCrankScanButton = new javax.swing.JButton(mainApp.translate("Settings.bStart_Crank_Scan"));
        startCrankScanButton.setBounds(150, 20, 225, 30);
        startCrankScanButton.addActionListener(this);
        // Shown only between a successful SCN send and resetScanControls.
        crankScanIcon = new javax.swing.JLabel(new javax.swing.ImageIcon(scanImage));
        crankScanIcon.setBounds(400, 11, 40, 40);
        crankScanIcon.setVisible(false);

        // Each toggle sends CRADP=ENABLE or CRADP=DISABLE according to the new tick state.
        adaptBox = new javax.swing.JCheckBox(mainApp.translate("Settings.cbCrankAdaptation"));
        adaptBox.setBounds(10, 5, 250, 15);
        adaptBox.setToolTipText("Dynamiczna adaptacja sygnału w przypadku samochodów wykywających misfire z sygnały czujnika położenia wału");
        adaptBox.addActionListener(this);

        crankToothLabel.setBounds(450, 15, 200, 20);

        crankPanel = new javax.swing.JPanel();
        crankPanel.setLayout(null);
        crankPanel.setBounds(0, 90, 550, 60);
        crankPanel.add(crankScanIcon);
        crankPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(mainApp.translate("Settings.Crank_Panel")));
        crankPanel.add(rpmCombo);
        crankPanel.add(crankScanLabel);
        crankPanel.add(startCrankScanButton);
        crankPanel.add(crankToothLabel);

//--------------------------------------------------------------------------------------------------------------------------

        tpsPanel = new javax.swing.JPanel();
        tpsPanel.setLayout(null);
        tpsPanel.setBounds(0, 310, 550, 110);
        tpsPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(mainApp.translate("Settings.TPS_Panel_Border")));

        // What the set buttons do depends on tpsManualBox: they either send the chosen combo
        // voltage or ask the device to capture its limit.
        setMinTpsButton = new javax.swing.JButton(mainApp.translate("Settings.bSetMinTPS"));
        setMinTpsButton.setBounds(10, 50, 140, 25);
        setMinTpsButton.addActionListener(this);
        setMaxTpsButton = new javax.swing.JButton(mainApp.translate("Settings.bSetMaxTPS"));
        setMaxTpsButton.setBounds(390, 50, 145, 25);
        setMaxTpsButton.addActionListener(this);
        tpsGraph = new SpeedGauge();
        tpsGraph.setBounds(200, 30, 150, 150);

        // This first text uses plain float formatting, for example "0.0". Every later update
        // formats both values with two decimals.
        tpsVoltLabel = new javax.swing.JLabel("TPS min = " + tpsMinVolt + "[V] TPS max = " + tpsMaxVolt + "[V]");
        tpsVoltLabel.setFont(labelFont);
        tpsVoltLabel.setBounds(20, 140, 300, 30);

        tpsManualBox = new javax.swing.JCheckBox(mainApp.translate("Settings.TpsManual_CheckBox"));
        tpsManualBox.setBounds(12, 15, 300, 30);
        tpsManualBox.addActionListener(this);
        tpsMinCombo = new JComboBox<Float>(this.tpsVoltItems);
        tpsMinCombo.setBounds(50, 75, 100, 25);
        tpsMinCombo.setVisible(false);
        tpsMaxCombo = new JComboBox<Float>(this.tpsVoltItems);
        tpsMaxCombo.setBounds(390, 75, 100, 25);
        tpsMaxCombo.setVisible(false);
        tpsBar = new VoltageBarPanel();
        tpsBar.setBounds(170, 27, 200, 60);

        tpsPanel.add(tpsBar);
        tpsPanel.add(setMaxTpsButton);
        tpsPanel.add(setMinTpsButton);
        tpsPanel.add(tpsMaxCombo);
        tpsPanel.add(tpsMinCombo);
        tpsPanel.add(tpsManualBox);
//--------------------------------------------------------------------------------------------------------------------------

        cam1Panel = new javax.swing.JPanel();
        cam1Panel.setLayout(null);
        cam1Panel.setBounds(0, 150, 550, 80);
        cam1Panel.setBorder(javax.swing.BorderFactory.createTitledBorder(mainApp.translate("Settings.CAM1_Panel")));

        // The camshaft warning and scan-progress icons are created only when the warning image
        // loaded.
        if (null != warnImage) {

            cam1WarnIcon = new javax.swing.JLabel(new javax.swing.ImageIcon(warnImage));
            cam1WarnIcon.setBounds(450, 30, 40, 40);
            cam1WarnIcon.setVisible(false);

            cam1WarnIcon.setToolTipText("Emulacja wałka nie możliwa - zbyt wąskie impulsy!");

            cam1Panel.add(cam1WarnIcon);

            cam1ScanIcon = new javax.swing.JLabel(new javax.swing.ImageIcon(scanImage));
            cam1ScanIcon.setBounds(500, 30, 40, 40);
            cam1ScanIcon.setToolTipText("Camshaft 1 scan in progress.");
            cam1ScanIcon.setVisible(false);
            cam1Panel.add(cam1ScanIcon);
        }

        cam1UseBox = new javax.swing.JCheckBox(mainApp.translate("Settings.cbCam1_use"));
        cam1UseBox.setBounds(5, 15, 260, 20);
        cam1UseBox.addActionListener(this);
        cam1PhaseShiftBox = new javax.swing.JCheckBox(mainApp.translate("Settings.cbCam1_PhaseShift"));
        cam1PhaseShiftBox.setBounds(265, 15, 170, 20);
        // Cam 1's dependent controls start disabled. They are enabled when the use box is ticked
        // and sendCam1Enable succeeds, or when setCam1Enabled(true) is called.
        cam1PhaseShiftBox.setEnabled(false);
        cam1PhaseShiftBox.addActionListener(this);

        cam1FastPhaseBox = new javax.swing.JCheckBox(mainApp.translate("Settings.cbCam1_FastPhase"));
        cam1FastPhaseBox.setBounds(265, 45, 170, 20);
        cam1FastPhaseBox.setEnabled(false);
        cam1FastPhaseBox.addActionListener(this);
        // Stays hidden until updateFastPhaseVisibility sees bit 0 set or setFastPhaseVisible(true)
        // is called.
        cam1FastPhaseBox.setVisible(false);

        cam1ScanButton = new javax.swing.JButton(mainApp.translate("Settings.bCam1StartScan"));
        cam1ScanButton.setBounds(10, 40, 210, 30);
        cam1ScanButton.setEnabled(false);
        cam1ScanButton.addActionListener(this);
        cam1PatternButton = new javax.swing.JButton(mainApp.translate("Settings.bCam1_GetPattern"));
        cam1PatternButton.setBounds(210, 40, 200, 30);
        cam1PatternButton.setEnabled(false);
        cam1PatternButton.addActionListener(this);
        cam1ToothLabel.setBounds(450, 15, 200, 20);
        cam1ToothLabel.setVisible(false);
        // Changing it sends PH1L=<phase × 100> unless skipCam1PhaseEvent is raised.
        cam1PhaseCombo = new JComboBox<Float>(this.phaseItems);
        cam1PhaseCombo.setBounds(235, 40, 80, 30);
        cam1PhaseCombo.addActionListener(this);
        cam1PhaseCombo.setVisible(false);
        cam1Panel.add(cam1ScanButton);
        cam1Panel.add(cam1FastPhaseBox);
        cam1Panel.add(cam1UseBox);
        cam1Panel.add(cam1PhaseShiftBox);
        cam1Panel.add(cam1ToothLabel);
        cam1Panel.add(cam1PhaseCombo);

//--------------------------------------------------------------------------------------------------------------------------

        cam2Panel = new javax.swing.JPanel();
        cam2Panel.setLayout(null);
        cam2Panel.setBounds(0, 230, 550, 80);
        cam2Panel.setBorder(javax.swing.BorderFactory.createTitledBorder(mainApp.translate("Settings.CAM2_Panel")));

        if (null != warnImage) {
            cam2WarnIcon = new javax.swing.JLabel(new javax.swing.ImageIcon(warnImage));
            cam2WarnIcon.setBounds(450, 30, 40, 40);
            cam2WarnIcon.setVisible(false);

            cam2WarnIcon.setToolTipText("Emulacja wałka nie możliwa - zbyt wąskie impulsy!");

            cam2Panel.add(cam2WarnIcon);
            cam2ScanIcon = new javax.swing.JLabel(new javax.swing.ImageIcon(scanImage));
            cam2ScanIcon.setBounds(500, 30, 40, 40);
            cam2ScanIcon.setToolTipText("Camshaft 2 scan in progress.");
            cam2ScanIcon.setVisible(false);
            cam2Panel.add(cam2ScanIcon);
        }

        cam2UseBox = new javax.swing.JCheckBox(mainApp.translate("Settings.cbCam2_use"));
        cam2UseBox.setBounds(5, 15, 260, 20);
        cam2UseBox.addActionListener(this);
        cam2PhaseShiftBox = new javax.swing.JCheckBox(mainApp.translate("Settings.cbCam2_PhaseShift"));
        cam2PhaseShiftBox.setBounds(265, 15, 170, 20);
        // Cam 2's dependent controls follow the same enable rules as cam 1's, driven by
        // cam2UseBox, sendCam2Enable and setCam2Enabled.
        cam2PhaseShiftBox.setEnabled(false);
        cam2PhaseShiftBox.addActionListener(this);

        cam2FastPhaseBox = new javax.swing.JCheckBox(mainApp.translate("Settings.cbCam2_FastPhase"));
        cam2FastPhaseBox.setBounds(265, 45, 170, 20);
        cam2FastPhaseBox.setEnabled(false);
        cam2FastPhaseBox.addActionListener(this);
        // updateFastPhaseVisibility shows this for bit 1 of its flag.
        cam2FastPhaseBox.setVisible(false);

        cam2ScanButton = new javax.swing.JButton(mainApp.translate("Settings.bCam2StartScan"));
        cam2ScanButton.setBounds(10, 40, 210, 30);
        cam2ScanButton.setEnabled(false);
        cam2ScanButton.addActionListener(this);
        cam2PatternButton = new javax.swing.JButton(mainApp.translate("Settings.bCam2_GetPattern"));
        cam2PatternButton.setBounds(210, 40, 200, 30);
        cam2PatternButton.setEnabled(false);
        cam2PatternButton.addActionListener(this);
        cam2ToothLabel.setBounds(450, 15, 200, 20);
        cam2ToothLabel.setVisible(false);

        cam2PhaseCombo = new JComboBox<Float>(this.phaseItems);
        cam2PhaseCombo.setBounds(235, 40, 80, 30);
        cam2PhaseCombo.addActionListener(this);
        cam2PhaseCombo.setVisible(false);

        cam2Panel.add(cam2FastPhaseBox);
        cam2Panel.add(cam2PhaseCombo);
        cam2Panel.add(cam2ToothLabel);
        cam2Panel.add(cam2ScanButton);
        cam2Panel.add(cam2UseBox);
        cam2Panel.add(cam2PhaseShiftBox);

//--------------------------------------------------------------------------------------------------------------------------
        switchPanel = new javax.swing.JPanel();
        switchPanel.setLayout(null);
        switchPanel.setBounds(0, 420, 550, 70);
        switchPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(mainApp.translate("Settings.Switch_Panel")));
        gasDelayLabel = new javax.swing.JLabel(mainApp.translate("Settings.GasDelayLabel"), javax.swing.JLabel.RIGHT);
        gasDelayLabel.setBounds(5, 18, 211, 20);

        // A change sends GSD=<delay in thousandths> unless skipGasDelayEvent is raised.
        gasDelayCombo = new javax.swing.JComboBox<Float>(this.gasDelayItems);
        gasDelayCombo.setBounds(220, 20, 60, 20);
        gasDelayCombo.addActionListener(this);

        gasHighRadio = new javax.swing.JRadioButton(mainApp.translate("Settings.rb_GasON_High"));
        gasHighRadio.setBounds(220, 45, 100, 20);
        // High is selected first, and the ButtonGroup keeps the choice exclusive. Each click sends
        // sendGasHigh or sendGasLow.
        gasHighRadio.setSelected(true);
        gasHighRadio.addActionListener(this);

        gasLowRadio = new javax.swing.JRadioButton(mainApp.translate("Settings.rb_GasON_Low"));
        gasLowRadio.setBounds(320, 45, 100, 20);
        gasLowRadio.addActionListener(this);

        gasActiveLabel = new javax.swing.JLabel(mainApp.translate("Settings.Gas_ActiveLabel"), javax.swing.JLabel.RIGHT);
        gasActiveLabel.setBounds(5, 44, 211, 20);

        gasGroup = new javax.swing.ButtonGroup();
        gasGroup.add(gasHighRadio);
        gasGroup.add(gasLowRadio);

        switchPanel.add(gasDelayLabel);
        switchPanel.add(gasDelayCombo);
        switchPanel.add(gasHighRadio);
        switchPanel.add(gasLowRadio);
        switchPanel.add(gasActiveLabel);

//--------------------------------------------------------------------------------------------------------------------------
        advancePanel = new javax.swing.JPanel();
        advancePanel.setLayout(null);
        advancePanel.setBounds(0, 490, 550, 100);
        advancePanel.setBorder(javax.swing.BorderFactory.createTitledBorder(mainApp.translate("Settings.Advance_Panel")));

        this.toothAdaptCombo = new javax.swing.JComboBox<Integer>(toothAdaptItems);
        this.toothAdaptCombo.setBounds(435, 20, 100, 20);
        // A change sends sendAdop with the chosen value unless skipToothAdaptEvent is raised. This
        // includes the automatic choice made after a successful crank scan.
        this.toothAdaptCombo.addActionListener(this);
        toothAdaptLabel = new javax.swing.JLabel(mainApp.translate("Settings.ToothAdaptLabel"), javax.swing.JLabel.RIGHT);
        toothAdaptLabel.setBounds(235, 20, 195, 20);

        startStopBox = new javax.swing.JCheckBox(mainApp.translate("Settings.CB_StartStop"));
        startStopBox.setBounds(10, 45, 150, 20);
        startStopBox.setSelected(false);
        startStopBox.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent ev) {
                // The slider and its labels appear only while start-stop is ticked.
                rpmSlider.setVisible(startStopBox.isSelected());
                rpmValueLabel.setVisible(startStopBox.isSelected());
                downLimitLabel.setVisible(startStopBox.isSelected());

                if (startStopBox.isSelected()) {
                    // Ticking jumps to 15 (550 RPM). When that changes the value, the change
                    // listener debounces and sends it. Unticking sends 0 at once and leaves the
                    // slider alone.
                    rpmSlider.setValue(15);
                    updateRpmLabel(15);
                } else {
                    System.out.println("SendSlider = 0");
                    mainApp.serialLink.sendSas(0);
                }
            }

        }
        );

        // The range is 1 to 30 with an initial value of 1, shown as 410 RPM.
        rpmSlider = new javax.swing.JSlider(javax.swing.JSlider.HORIZONTAL, 1, 30, 1);

        rpmSlider.setBounds(120, 67, 200, 20);
        rpmValueLabel = new javax.swing.JLabel();
        rpmValueLabel.setBounds(325, 65, 80, 20);
        updateRpmLabel(1);
        downLimitLabel = new javax.swing.JLabel(mainApp.translate("Settings.JLab_RPM_Down_limit"));
        downLimitLabel.setBounds(10, 65, 100, 20);
        rpmSlider.setVisible(startStopBox.isSelected());
        rpmValueLabel.setVisible(startStopBox.isSelected());
        downLimitLabel.setVisible(startStopBox.isSelected());

        rpmSlider.addChangeListener(new javax.swing.event.ChangeListener() {

            public void stateChanged(javax.swing.event.ChangeEvent ev) {
                int sliderValue = rpmSlider.getValue();
                // The label follows every tick, while sending waits for sliderTimer. That field is
                // assigned below, which is in time because the listener only runs on changes made
                // after construction.
                updateRpmLabel(sliderValue);
                // debounce: the value is sent once the slider has been still for 500 ms
                if (sliderTimer.isRunning()) {
                    sliderTimer.restart();
                } else {
                    sliderTimer.start();
                }
            }

        }
        );
        sliderTimer = new javax.swing.Timer(500
                , new javax.swing.AbstractAction() {

                    public void actionPerformed(java.awt.event.ActionEvent e) {
                        System.out.println("SendSlider = " + rpmSlider.getValue());
                        // This skips the one send that follows a device-reported value, then
                        // re-arms so the user's own moves are sent again.
                        if (adaptEnabled) {
                            mainApp.serialLink.sendSas(rpmSlider.getValue());
                        }
                        adaptEnabled = true;
                    }
                }
        );
        // The timer is one-shot: each debounced value is sent at most once.
        sliderTimer.setRepeats(false);

        advancePanel.add(rpmSlider);
        advancePanel.add(downLimitLabel);
        advancePanel.add(rpmValueLabel);
        advancePanel.add(startStopBox);
        advancePanel.add(this.toothAdaptCombo);
        advancePanel.add(toothAdaptLabel);

        adaptSpeedCombo = new javax.swing.JComboBox<Float>(adaptSpeedItems);
        adaptSpeedCombo.setBounds(170, 20, 60, 20);
        // A change sends sendAspd with the chosen float unless skipAdaptSpeedEvent is raised.
        adaptSpeedCombo.addActionListener(this);
        adaptSpeedLabel = new javax.swing.JLabel(mainApp.translate("Settings.AngleAdaptSpeedLabel"), javax.swing.JLabel.RIGHT);
        adaptSpeedLabel.setBounds(10, 20, 155, 20);
        advancePanel.add(adaptSpeedCombo);
        advancePanel.add(adaptSpeedLabel);
//--------------------------------------------------------------------------------------------------------------------------
        rs232Label = new javax.swing.JLabel("RS232 speed");
        rs232Label.setBounds(10, 70, 130, 20);
        rs232Label.setVisible(false);

        baud57600Radio = new javax.swing.JRadioButton("57600");
        baud57600Radio.setBounds(140, 70, 100, 20);
        baud57600Radio.setSelected(true);
        baud57600Radio.setVisible(false);
        // Sets the serial link's baud rate at construction to match the preselected 57600 radio.
        // Both radios stay hidden, but their clicks still switch the rate.
        mainApp.serialLink.setBaudRate(57600);
        baud57600Radio.addActionListener(this);
        baud115200Radio = new javax.swing.JRadioButton("115200");
        baud115200Radio.setBounds(200, 70, 100, 20);
        baud115200Radio.setSelected(false);
        baud115200Radio.addActionListener(this);
        baud115200Radio.setVisible(false);
        baudGroup = new javax.swing.ButtonGroup();
        baudGroup.add(baud115200Radio);
        baudGroup.add(baud57600Radio);
        advancePanel.add(baud115200Radio);
        advancePanel.add(baud57600Radio);
        advancePanel.add(rs232Label);
        this.add(tpsPanel);
        this.add(crankPanel);
        this.add(advancePanel);
        this.add(cam1Panel);
        this.add(cam2Panel);
        this.add(switchPanel);
        this.add(genericPanel);
        this.add(diagPanel);
        // The layout is switched off after the adds, so the sections keep the bounds set on them
        // above.
        this.setLayout(null);

        // The timer would repeat by default, but the timeout branch of actionPerformed stops it on
        // its first firing.
        crankTimeoutTimer = new javax.swing.Timer(15500, this); //timeout 15.5sec

    }

    /**
     * Bit 0 of the flag controls cam 1's fast-phase box and bit 1 controls cam 2's. For example, 2
     * hides cam 1's box and shows cam 2's, and 3 shows both. setVisible is called only when the
     * state differs.
     */
    public final void updateFastPhaseVisibility(int fastTriggerFlag) {
        if (fastTriggerFlag % 2 == 1) {
            if (false == cam1FastPhaseBox.isVisible()) {
                cam1FastPhaseBox.setVisible(true);
            }
        } else {
            if (cam1FastPhaseBox.isVisible()) {
                cam1FastPhaseBox.setVisible(false);
            }
        }

        if ((fastTriggerFlag >> 1) % 2 == 1) {
            if (false == cam2FastPhaseBox.isVisible()) {
                cam2FastPhaseBox.setVisible(true);
            }
        } else {
            if (cam2FastPhaseBox.isVisible()) {
                cam2FastPhaseBox.setVisible(false);
            }
        }

    }

    public final void onCamScanDone(int camNumber, int camTooth, boolean showOk) {
        // The crank timeout is stopped for camshaft results as well, so a cam result that arrives
        // during a crank scan also cancels the timeout.
        crankTimeoutTimer.stop();
        ScanThread.stopScanning();
        if (showOk) {
            String camSuccessTitle = null, message = null;
            // Any camNumber other than 1 takes the cam 2 title and message.
            if (camNumber == 1) {
                camSuccessTitle = mainApp.translate("Settings.Msg_Cam1ScanTittle");
                message = mainApp.translate("Settings.Msg_Cam1ScanOkMsg");
            } else {
                camSuccessTitle = mainApp.translate("Settings.Msg_Cam2ScanTittle");
                message = mainApp.translate("Settings.Msg_Cam2ScanOkMsg");
            }
            JOptionPane option = new JOptionPane(message, JOptionPane.INFORMATION_MESSAGE);
            JDialog dialog = option.createDialog(mainApp.frame, camSuccessTitle);
            // The dialog is non-modal, so the method goes on at once and updates the tooth count,
            // icon and log while the dialog is open.
            dialog.setModal(false);
            dialog.setVisible(true);
        }
        // Only 1 and 2 update a tooth count and icon; any other number only shows a dialog and
        // logs.
        if (camNumber == 1) {
            setCam1Tooth(camTooth);
            if (cam1ScanIcon.isVisible()) {
                cam1ScanIcon.setVisible(false);
                cam1ScanIcon.invalidate();
            }
        }
        if (camNumber == 2) {
            setCam2Tooth(camTooth);
            if (cam2ScanIcon.isVisible()) {
                cam2ScanIcon.setVisible(false);
                cam2ScanIcon.invalidate();
            }
        }

        // Logs the cam number and tooth count to the info panel, whether or not a dialog was
        // shown.
        mainApp.infoPanel.appendLine("CAM" + camNumber + " scan ok" + " tooth num = " + camTooth);
    }

    /**
     * Acts only when the colour differs from the requested state, so repeated calls with the same
     * value change nothing. With the map on, the manual angle combo and its label are hidden.
     */
    final void setMapButton(boolean value) {
        if (value) {
            if (mapButton.getBackground().equals(java.awt.Color.RED)) {
                mapButton.setBackground(java.awt.Color.GREEN);
                mapButton.setText("Use MAP: ON");
                angleLabel.setVisible(false);
                angleCombo.setVisible(false);
            }
        } else {
            if (mapButton.getBackground().equals(java.awt.Color.GREEN)) {
                mapButton.setBackground(java.awt.Color.RED);
                mapButton.setText("Use MAP: OFF");
                angleLabel.setVisible(true);
                angleCombo.setVisible(true);
            }
        }
    }

    /**
     * A null background returns the button to the look-and-feel default.
     */
    public final void setCrankScanActive(boolean value) {
        if (value) {
            startCrankScanButton.setBackground(java.awt.Color.RED);
        } else {
            startCrankScanButton.setBackground(null);
        }
    }

    /**
     * Stops the timeout, stores the count and re-enables the scan controls before any dialog
     * appears. The info log line is written in both cases.
     */
    public final void onCrankScanDone(int crankTooth, boolean showOk) {
        crankTimeoutTimer.stop();
        ScanThread.stopScanning();
        setCrankTooth(crankTooth);

        resetScanControls();
        if (showOk) {
            JOptionPane option = new JOptionPane(mainApp.translate("Settings.Msg_CrankScanOK") + crankTooth, JOptionPane.INFORMATION_MESSAGE);
            JDialog dialog = option.createDialog(mainApp.frame, mainApp.translate("Settings.Msg_CrankScanTittle"));
            dialog.setModal(false);
            dialog.setVisible(true);
            // This runs only on the success path. selectToothAdaptForCrank raises no skip flag, so
            // its choice is sent to the device through sendAdop.
            selectToothAdaptForCrank(crankTooth);
        }
        mainApp.infoPanel.appendLine("Crakn scan end Wehl tooth = " + crankTooth);
    }

    /**
     * showMessageDialog is modal, so the scan icon is hidden only after the user dismisses the
     * message. Numbers other than 1 and 2 do nothing.
     */
    public final void showCamScanFail(int camNumber) {
        if (camNumber == 1) {
            JOptionPane.showMessageDialog(mainApp.frame, mainApp.translate("Settings.Msg_Cam1ScanFailMsg"));
            if (cam1ScanIcon.isVisible()) {
                cam1ScanIcon.setVisible(false);
                cam1ScanIcon.invalidate();
            }
        }
        if (camNumber == 2) {
            JOptionPane.showMessageDialog(mainApp.frame, mainApp.translate("Settings.Msg_Cam2ScanFailMsg"));
            if (cam2ScanIcon.isVisible()) {
                cam2ScanIcon.setVisible(false);
                cam2ScanIcon.invalidate();
            }
        }
    }

    /**
     * setSelected fires no action event, so this mirrors a device state without sending
     * sendCam1Enable back.
     */
    public final void setCam1Enabled(boolean enabled) {
        cam1UseBox.setSelected(enabled);
        cam1ScanButton.setEnabled(enabled);
        cam1PatternButton.setEnabled(enabled);
        cam1PhaseShiftBox.setEnabled(enabled);
        cam1FastPhaseBox.setEnabled(enabled);

        cam1ToothLabel.setVisible(enabled);
    }

    public final void setCam2Enabled(boolean enabled) {
        cam2UseBox.setSelected(enabled);
        cam2ScanButton.setEnabled(enabled);
        cam2PatternButton.setEnabled(enabled);
        cam2PhaseShiftBox.setEnabled(enabled);
        cam2FastPhaseBox.setEnabled(enabled);

        cam2ToothLabel.setVisible(enabled);
    }

    /**
     * Compares the source against each control in turn. The sources are distinct objects, so at
     * most one branch acts per event.
     */
    @Override
    public final void actionPerformed(ActionEvent e) {//akcje elementów komponentów
        if (e.getSource() == modeCombo) {
            if (!skipModeEvent) {
                System.out.println("ListSel item = " + modeCombo.getSelectedIndex());
                String modeName = (String) modeCombo.getSelectedItem();
                mainApp.serialLink.sendMove(modeName);
            }
            skipModeEvent = false;
        }
        if (e.getSource() == angleCombo) {
            if (!skipAngleEvent) {
                Integer angle = (Integer) angleCombo.getSelectedItem();
                mainApp.serialLink.sendAngle(angle);
                System.out.println("Set angle = " + angle);
            }
            skipAngleEvent = false;
        }
        if (e.getSource() == gasDelayCombo) {
            if (!skipGasDelayEvent) {
                Float delay = (Float) gasDelayCombo.getSelectedItem();
                // For example, 2.5 is sent as GSD=2500.
                mainApp.serialLink.sendFrame("GSD=" + (int) (delay * 1000));
            }
            skipGasDelayEvent = false;
        }
        if (e.getSource() == cam1PhaseCombo) {
            if (!skipCam1PhaseEvent) {
                Float phase = (Float) cam1PhaseCombo.getSelectedItem();
                // For example, 1.75 is sent as PH1L=175, and 10.0 as PH1L=1000.
                mainApp.serialLink.sendFrame("PH1L=" + (int) (phase * 100));
            }
            skipCam1PhaseEvent = false;
        }
        if (e.getSource() == cam2PhaseCombo) {
            if (!skipCam2PhaseEvent) {
                Float phase = (Float) cam2PhaseCombo.getSelectedItem();
                mainApp.serialLink.sendFrame("PH2L=" + (int) (phase * 100));
            }
            skipCam2PhaseEvent = false;
        }
        if (e.getSource() == adaptSpeedCombo) {
            if (!skipAdaptSpeedEvent) {
                Float speedOfAdaptation = (Float) adaptSpeedCombo.getSelectedItem();
                mainApp.serialLink.sendAspd(speedOfAdaptation);
            }
            skipAdaptSpeedEvent = false;
        }

        if (e.getSource() == adaptBox) {
            if (adaptBox.isSelected()) {
                mainApp.serialLink.sendFrame("CRADP=ENABLE");
            } else {
                mainApp.serialLink.sendFrame("CRADP=DISABLE");
            }
        }
        if (e.getSource() == this.setMinTpsButton) {
            if (this.tpsManualBox.isSelected()) {
                // The manual value is already in volts, so it is stored and sent without the 5.7
                // scaling used for device readings.
                tpsMinVolt = (Float) this.tpsMinCombo.getSelectedItem();
                tpsBar.setLeftVoltage(tpsMinVolt);
                mainApp.serialLink.sendTpsMin(tpsMinVolt);
                tpsVoltLabel.setText("TPS min = " + String.format("%.2f", tpsMinVolt) + "[V] TPS max = " + String.format("%.2f", tpsMaxVolt) + "[V]");
            } else {
                // This asks the device to capture the limit. The displayed value changes only when
                // setMinTps later receives a reading.
                mainApp.serialLink.sendFrame("TPS=SET_MIN");
            }
        }
        if (e.getSource() == this.setMaxTpsButton) {
            if (this.tpsManualBox.isSelected()) {
                tpsMaxVolt = (Float) this.tpsMaxCombo.getSelectedItem();
                tpsBar.setRightVoltage(tpsMaxVolt);
                mainApp.serialLink.sendTpsMax(tpsMaxVolt);
                tpsVoltLabel.setText("TPS min = " + String.format("%.2f", tpsMinVolt) + "[V] TPS max = " + String.format("%.2f", tpsMaxVolt) + "[V]");
            } else {
                mainApp.serialLink.sendFrame("TPS=SET_MAX");
            }
        }

        if (e.getSource() == rpmCombo) {
            // Choosing a speed only stores it; the scan starts from startCrankScanButton.
            this.crankScanRpm = (Integer) rpmCombo.getSelectedItem();
            System.out.println("Rpm to scan =" + crankScanRpm);
        }
        if (e.getSource() == crankTimeoutTimer) {
            JOptionPane.showMessageDialog(mainApp.frame, "Crank scan Timeout.", "Scan error", JOptionPane.ERROR_MESSAGE);
            crankTimeoutTimer.stop();
            // The timer is stopped and the controls are re-enabled. No tooth count is changed.
            resetScanControls();
        }
        if (e.getSource() == this.startCrankScanButton) {
            this.crankScanRpm = (Integer) rpmCombo.getSelectedItem();
            // For example, 900 sends SCN=900. If the send fails, no timer starts and no control is
            // disabled.
            if (true == mainApp.serialLink.sendFrame("SCN=" + crankScanRpm)) {
                System.out.println("Start crank scan Rpm =" + crankScanRpm);
                mainApp.infoPanel.appendLine("Start crank scan Rpm =" + crankScanRpm);
                crankTimeoutTimer.start();
                crankScanIcon.setVisible(true);
                cam1ScanButton.setEnabled(false);
                cam2ScanButton.setEnabled(false);
                startCrankScanButton.setEnabled(false);
                cam1UseBox.setEnabled(false);
                cam2UseBox.setEnabled(false);

            }
        }
        if (e.getSource() == readCrankButton) {
            mainApp.serialLink.sendFrame("CRANCK=GET");
        }
        if (e.getSource() == cam1UseBox) {

            // If the device command cannot be sent, the box is unticked and every dependent cam 1
            // control is disabled, whatever the user chose.
            if (false == mainApp.serialLink.sendCam1Enable(cam1UseBox.isSelected())) {
                cam1UseBox.setSelected(false);
                cam1ScanButton.setEnabled(false);
                cam1PatternButton.setEnabled(false);
                cam1PhaseShiftBox.setEnabled(false);
                cam1FastPhaseBox.setEnabled(false);
                cam1ToothLabel.setVisible(false);
            } else {
                cam1ScanButton.setEnabled(cam1UseBox.isSelected());
                cam1PatternButton.setEnabled(cam1UseBox.isSelected());
                cam1PhaseShiftBox.setEnabled(cam1UseBox.isSelected());
                cam1FastPhaseBox.setEnabled(cam1UseBox.isSelected());
                cam1ToothLabel.setVisible(cam1UseBox.isSelected());
            }
        }
        if (e.getSource() == cam1PatternButton) {
            mainApp.serialLink.sendFrame("CAM1=GET");
        }
        if (e.getSource() == this.cam1ScanButton) {
            // The progress icon appears only when the scan request was sent. onCamScanDone or
            // showCamScanFail hides it.
            if (true == mainApp.serialLink.sendFrame("CAM1=SCAN")) {
                cam1ScanIcon.setVisible(true);
                cam1ScanIcon.invalidate();
            }
        }
        if (e.getSource() == cam2UseBox) {

            // Cam 2 gets the same rollback as cam 1 when sendCam2Enable fails.
            if (false == mainApp.serialLink.sendCam2Enable(cam2UseBox.isSelected())) {
                cam2UseBox.setSelected(false);
                cam2ScanButton.setEnabled(false);
                cam2PatternButton.setEnabled(false);
                cam2PhaseShiftBox.setEnabled(false);
                cam2FastPhaseBox.setEnabled(false);
                cam2ToothLabel.setVisible(false);
            } else {
                cam2ScanButton.setEnabled(cam2UseBox.isSelected());
                cam2PatternButton.setEnabled(cam2UseBox.isSelected());
                cam2PhaseShiftBox.setEnabled(cam2UseBox.isSelected());
                cam2ToothLabel.setVisible(cam2UseBox.isSelected());
                cam2FastPhaseBox.setEnabled(cam2UseBox.isSelected());
            }
        }
        if (e.getSource() == cam2PatternButton) {
            mainApp.serialLink.sendFrame("CAM2=GET");
        }
        if (e.getSource() == this.cam2ScanButton) {
            if (true == mainApp.serialLink.sendFrame("CAM2=SCAN")) {
                cam2ScanIcon.setVisible(true);
                cam2ScanIcon.invalidate();
            }
        }
        if (e.getSource() == this.cam1PhaseShiftBox) {
            mainApp.serialLink.sendCam1Phase(cam1PhaseShiftBox.isSelected());
        }
        if (e.getSource() == this.cam2PhaseShiftBox) {
            mainApp.serialLink.sendCam2Phase(cam2PhaseShiftBox.isSelected());
        }
        if (e.getSource() == this.cam1FastPhaseBox) {
            mainApp.serialLink.sendCamFast(1, cam1FastPhaseBox.isSelected());
        }
        if (e.getSource() == this.cam2FastPhaseBox) {
            mainApp.serialLink.sendCamFast(2, cam2FastPhaseBox.isSelected());
        }
        if (e.getSource() == toothAdaptCombo) {
            if (!skipToothAdaptEvent) {
                int toothAdapt = (Integer) toothAdaptCombo.getSelectedItem();
                mainApp.serialLink.sendAdop(toothAdapt);
            }
            skipToothAdaptEvent = false;
        }
        if (e.getSource() == this.tpsManualBox) {
            // The manual voltage combos are visible only while manual TPS entry is ticked.
            if (this.tpsManualBox.isSelected()) {
                tpsMaxCombo.setVisible(true);
                tpsMinCombo.setVisible(true);
            } else {
                tpsMaxCombo.setVisible(false);
                tpsMinCombo.setVisible(false);
            }
        }
        if (e.getSource() == gasHighRadio) {
            mainApp.serialLink.sendGasHigh();
        }
        if (e.getSource() == gasLowRadio) {
            mainApp.serialLink.sendGasLow();
        }
        if (e.getSource() == hall4vRadio) {
            mainApp.serialLink.sendVhal(4);
        }
        if (e.getSource() == hall5vRadio) {
            mainApp.serialLink.sendVhal(5);
        }
        if (e.getSource() == baud115200Radio) {
            System.out.println("Set Baud = 115200");
            mainApp.serialLink.setBaudRate(115200);
        }
        if (e.getSource() == baud57600Radio) {
            System.out.println("Set Baud =  57600");
            mainApp.serialLink.setBaudRate(57600);

        }

    }

    /**
     * modeId must be 0, 1 or 2, because setSelectedIndex rejects other indexes. The raised flag
     * stops the resulting event from being sent back.
     */
    public final void selectMode(int modeId) {
        skipModeEvent = true;
        modeCombo.setSelectedIndex(modeId);
        modeCombo.repaint();
    }

    /**
     * The delay arrives in thousandths, for example 2500, and selectFloatItem matches it against
     * the 2.5 item.
     */
    public final void selectGasDelay(int gasDelay) {
        selectFloatItem(gasDelayCombo, gasDelay);
    }

    /**
     * Re-enables the cam use boxes and the crank button. Each cam scan button is re-enabled only
     * if its use box is ticked.
     */
    public final void resetScanControls() {
        crankScanIcon.setVisible(false);
        cam1UseBox.setEnabled(true);
        cam2UseBox.setEnabled(true);
        if (cam1UseBox.isSelected()) {
            cam1ScanButton.setEnabled(true);
        }
        if (cam2UseBox.isSelected()) {
            cam2ScanButton.setEnabled(true);
        }
        startCrankScanButton.setEnabled(true);
    }

    public final void selectAngle(int startAngle) {
        for (int i = 0; i < angleCombo.getItemCount(); i++) {
            // Integer division truncates toward zero, so 1500 and 1550 both select 15, and -550
            // selects -5. Without a match the flag stays down and nothing changes.
            if (angleCombo.getItemAt(i).equals(startAngle / 100)) {
                skipAngleEvent = true;
                angleCombo.setSelectedIndex(i);
                angleCombo.repaint();
                break;
            }
        }
    }

    /**
     * Maps the scanned count to an adaptation value: above 40 gives 10, 31–40 gives 20, 21–30
     * gives 30, and 20 or fewer gives 40. For example, 36 teeth select 20.
     */
    private void selectToothAdaptForCrank(int crankTooth) {
        int toothAdapt = 0;
        if (crankTooth > 40) {
            toothAdapt = 10;
        } else if (crankTooth <= 40 && crankTooth > 30) {
            toothAdapt = 20;
        } else if (crankTooth <= 30 && crankTooth > 20) {
            toothAdapt = 30;
        } else {
            toothAdapt = 40;
        }
        for (int i = 0; i < toothAdaptCombo.getItemCount(); i++) {
            if (toothAdaptCombo.getItemAt(i).equals(toothAdapt)) {
                toothAdaptCombo.setSelectedIndex(i);
                toothAdaptCombo.repaint();
            }
        }
    }

    /**
     * Raises skipToothAdaptEvent only when a match exists, so an unknown value neither changes the
     * combo nor leaves a flag pending.
     */
    public final void selectToothAdapt(int toothAdapt) {
        for (int i = 0; i < toothAdaptCombo.getItemCount(); i++) {
            if (toothAdaptCombo.getItemAt(i).equals(toothAdapt)) {
                skipToothAdaptEvent = true;
                toothAdaptCombo.setSelectedIndex(i);
                toothAdaptCombo.repaint();
                break;
            }
        }

    }

    /**
     * Divides the int by 1000 as a float and compares items with equals. 2500 finds 2.5, while
     * 2300 matches nothing. The flag it raises is gasDelayCombo's, and its one caller passes that
     * combo.
     */
    private void selectFloatItem(javax.swing.JComboBox combo, int value) {

        for (int i = 0; i < combo.getItemCount(); i++) {
            Float itemValue = ((float) value) / 1000;
            if (combo.getItemAt(i).equals(itemValue)) {
                skipGasDelayEvent = true;
                combo.setSelectedIndex(i);
                combo.repaint();
                break;
            }

        }
    }

    public final void selectAdaptSpeed(int speedOfAdaptation) {
        for (int i = 0; i < adaptSpeedCombo.getItemCount(); i++) {
            // The int becomes a float for an exact match, so 3 selects 3.0. Values outside 1 to 10
            // leave the combo and the flag unchanged.
            Float value = (float) speedOfAdaptation;
            if (adaptSpeedCombo.getItemAt(i).equals(value)) {
                skipAdaptSpeedEvent = true;
                adaptSpeedCombo.setSelectedIndex(i);
                adaptSpeedCombo.repaint();
                break;
            }
        }

    }

    /**
     * Sets both fast-phase boxes to the same visibility, unlike updateFastPhaseVisibility, which
     * sets each one from its own bit.
     */
    final void setFastPhaseVisible(boolean vis) {
        cam2FastPhaseBox.setVisible(vis);
        cam1FastPhaseBox.setVisible(vis);
    }

}
