/*
 * Builds and runs the main Swing window of a desktop tool that configures a device over a serial
 * port. The window has a menu bar for device actions, port choice, language and documents, and a
 * tab set of settings, oscilloscope, map, signal-wave, device-info and log-viewer panels. A status
 * panel sits on the east side and a connection bar at the bottom. The constructor reads
 * preferences from a properties file in a per-user data folder and loads the language bundle that
 * translate reads. It then builds every component, passing this instance so each can reach the
 * shared fields declared here. Menu items and the reconnect button all report to actionPerformed,
 * which picks a block by event source: opening a port, switching language, reading or writing
 * EEPROM, saving or loading .tds settings files, restoring defaults, starting a firmware update or
 * opening documents.
 */
package com.brividex;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.filechooser.FileSystemView;

/**
 * Acts as the single ActionListener for the menu items and the reconnect button it wires up. Other
 * components receive this instance in their constructors and reach shared state through its
 * package-private fields, so renaming or retyping those fields affects code beyond this class.
 */
public class app implements ActionListener {

    /**
     * Serial connection obtained from UartConnection.getInstance. Port items, the reconnect
     * button, EEPROM reads and connected settings loads all send through it, and its
     * currentPortName decides which port item carries the clock icon.
     */
    UartConnection serialLink;
    MapGraphPanel mapTables;
    JFrame frame;
    /**
     * Connection indicator whose isConnected() result decides two things: whether the reconnect
     * button closes the port or opens the test dialog, and whether loading a settings file only
     * previews it or also sends it.
     */
    ConnectionIndicator statusBar;
    StatusPanel deviceTypePanel;
    private JMenuBar menuBar;
    private JMenu portMenu, languageMenu, deviceMenu, diagramsMenu;
    JPanel mapPanel;
    private JScrollPane settingsScroll, deviceScroll;
    private LogFilePanel loggerViewPanel;

    /**
     * Menu items built from detected port names. They are kept in a list so actionPerformed can
     * match an event source to a port and read the port name from the item's text. Every rebuild
     * of the port menu clears and refills this list together with portMenu.
     */
    private ArrayList<JMenuItem> portItems = new ArrayList<>();
    /**
     * Menu items for the languages found in languageCatalog, filled once at the end of the
     * constructor and scanned by actionPerformed to detect a language choice.
     */
    private ArrayList<JMenuItem> languageItems = new ArrayList<>();
    private JMenuItem refreshItem, loadItem, defaultItem, updateItem, saveItem, openLogItem, onlineDocsItem,
            licChangesItem;
    JMenuItem readEepromItem, writeEepromItem;

    private LanguageTable languageCatalog = new LanguageTable();
    private JButton testButton;
    MessageParser messageParser;
    OscilloscopePanel oscilloscopePanel;
    RealValuesPanel deviceStatusPanel;
    /**
     * Shared device state handed to the status panel at construction. saveSettings reads its
     * moveSelect value for the MoveSelect key.
     */
    DeviceState deviceState;
    EngineSettingsPanel settingsPanel;
    /**
     * Stays null until runUpdate stores the object returned by FirmwareUpdater.launch.
     */
    FirmwareUpdater firmwareUpdater = null;
    CrankPatternPanel signalWavePanel;
    JTabbedPane tabs;
    LogPanel infoPanel;
    private ResourceBundle messages;
    private Locale locale;
    /**
     * Application preferences stored in props.properties under the App subfolder. Lang holds the
     * language name that selects the locale and is rewritten whenever the user picks a language.
     * Produkcja is only printed by this class.
     */
    Properties configProps;
    /**
     * Working set for .tds device-settings files. saveSettings fills it and writes it out, while
     * the load branch clears and refills it. Because saveSettings sets the three pattern keys only
     * when a pattern exists, those keys can carry over from an earlier load into a later save.
     */
    private Properties settingsProps;
    JDialog restoreDialog;
    DevInfoPanel deviceInfoPanel;
    private boolean connectionBusy = false;
    private ImageIcon clockIcon;
    public String appTitle = "Velmar TAPO-1.35";
    private String dataFolderName = "Velmar TAPO Data";
    /**
     * Per-user data folder: the default directory reported by FileSystemView plus a fixed
     * subfolder name. It is also the starting folder for every file chooser opened here.
     */
    String settingsDir;
    SerialTestDialog reconnectDialog;
    JButton reconnectButton;
    /**
     * Port names used at the last rebuild by refreshPortMenu. Together with markedPort, the port
     * that was current at that time, it lets refreshPortMenu skip a rebuild when neither has
     * changed.
     */
    private String[] portNames;
    private String markedPort;
    ColorPalette colorPalette = new ColorPalette();
    /**
     * Usable screen height in logical pixels. main sets it before the constructor reads it for the
     * frame's minimum height, so it remains 0 if an app is created without going through main.
     */
    private static int screenHeight;
    private String[] languageCodes = {"ch", "en", "de", "it", "pl", "ru", "sp", "uz"};
    EepromReaderDialog eepromReader;
    private ImageIcon appIcon;
    private UpdateDialog updateDialog;
    FirmwareCheckDialog firmwareCheckDialog;
    LogWriter logWriter;

    /**
     * Builds the whole window in one pass. Preferences and the language bundle come first because
     * every later label is produced by translate. The serial link, panels, menus and tabs are
     * created next. The dialogs, log writer and language menu are created only after the frame is
     * made visible.
     */
    public app() {
        configProps = new Properties();
        settingsProps = new Properties();
        
        // Defaults for a missing or incomplete preference file. The load below overwrites only the
        // keys the file actually contains, so a file without Lang still yields English.
        configProps.setProperty("Lang", "English");
        configProps.setProperty("Produkcja", "0");
        
        // The path is joined with backslash separators, and the same prefix is reused for the App
        // subfolder and the props.properties path below.
        settingsDir = FileSystemView.getFileSystemView().getDefaultDirectory() + "\\Velmar TAPO Data";
        System.out.println("Settings location =" + settingsDir);
        File dataFolder = new File(settingsDir);
        File appFolder = new File(settingsDir + "\\App");
        // A failed mkdirs is only logged. The read further down then fails as well, is printed,
        // and the defaults above stay in effect.
        if (!dataFolder.exists()) {
            if (!dataFolder.mkdirs()) {
                System.out.println("nie ma foldera");
            }
        }
        // The preference file is written with the defaults only when the App folder is newly
        // created. If the folder exists but the file does not, nothing is written here and the
        // read below fails into the defaults.
        if (!appFolder.exists()) {
            if (appFolder.mkdirs()) {
                try (FileWriter writer = new FileWriter(settingsDir + "\\App/props.properties")) {
                    configProps.store(writer, "These are properties");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // A missing or unreadable file prints its stack trace and leaves the defaults in place, so
        // startup continues with English.
        try (FileReader reader = new FileReader(settingsDir + "\\App/props.properties")) {
            configProps.load(reader);
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        // The stored language name is turned into a code by languageCatalog.findLanguageCode, and
        // the locale is built from that code. setLang repeats the same mapping when the user
        // switches language at run time.
        locale = new Locale(languageCatalog.findLanguageCode(configProps.getProperty("Lang")));
        System.out.println("Lang = " + locale.getLanguage() + "Contry ="+locale.getCountry());
        System.out.println(configProps.getProperty("Produkcja"));
        // The bundle must be loaded before the first translate call below, because translate reads
        // messages directly and would fail on a null bundle.
        messages = ResourceBundle.getBundle("lang.Lang", locale);
        URL iconPath = this.getClass().getResource("/img/ikona_TAPO_1.png");
        appIcon = new ImageIcon(iconPath);
        URL iconPath1 = this.getClass().getResource("/img/Zegar_20pix.png");
        clockIcon = new ImageIcon(iconPath1);

        // The serial link and the components created after it all receive this window, so they can
        // call back into its fields and methods such as translate and refreshPortMenu.
        serialLink = UartConnection.getInstance(this);
        messageParser = new MessageParser(this);
        mapTables = new MapGraphPanel(this);
        frame = new JFrame(appTitle + "  Copyright \u00A9 2024-2025, Velmar SP. Z O.O.");
        // The minimum height is capped at the usable screen height. For example, with 1040 pixels
        // available and a scale of 1.25, main sets screenHeight to 832 and the minimum size
        // becomes 865 x 832; with 900 it would be 865 x 865.
        frame.setMinimumSize(new Dimension(865, screenHeight < 865 ? screenHeight : 865));

        frame.setLayout(new BorderLayout());
        frame.setIconImage(appIcon.getImage());
        // tworzenie menu
        menuBar = new JMenuBar();
        portMenu = new JMenu(translate("app.menuPort"));
        signalWavePanel = new CrankPatternPanel(this);
        firmwareCheckDialog = new FirmwareCheckDialog(this);

        deviceState = new DeviceState();
        // The status panel on the east side shares the DeviceState instance created on the line
        // before, so both must be built in this order.
        deviceStatusPanel = new RealValuesPanel(0, 0, 230, 700, deviceState, this);
        JScrollPane deviceScrollPane = new JScrollPane(deviceStatusPanel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

        infoPanel = new LogPanel(this);
        testButton = new JButton("TEST");

        languageMenu = new JMenu(translate("app.language_menu"));

        frame.setFocusable(true);

        deviceMenu = new JMenu(translate("app.Device_menu"));
        updateItem = new JMenuItem(translate("app.Update_menu_item"));
        saveItem = new JMenuItem(translate("app.Save_item"));
        readEepromItem = new JMenuItem(translate("app.EEP_Read_item"));
        writeEepromItem = new JMenuItem(translate("app.EEP_Write_item"));
        openLogItem = new JMenuItem(translate("app.OpenLogerFile"));
        // Ctrl+S triggers the save item and Ctrl+O the load item, both through the same
        // actionPerformed blocks as a mouse click.
        saveItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK));
        loadItem = new JMenuItem(translate("app.Load_item"));
        loadItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.CTRL_DOWN_MASK));
        loadItem.addActionListener(this);
        defaultItem = new JMenuItem(translate("App.Default_item"));
        defaultItem.addActionListener(this);
        refreshItem = new JMenuItem(translate("app.SerialRefresh_item"));
        refreshItem.addActionListener(this);
        updateItem.addActionListener(this);
        saveItem.addActionListener(this);
        readEepromItem.addActionListener(this);
        // Both EEPROM items start disabled. The fields are package-private, so other classes in
        // the package can switch them on.
        readEepromItem.setEnabled(false);
        writeEepromItem.addActionListener(this);
        openLogItem.addActionListener(this);
        writeEepromItem.setEnabled(false);

        deviceMenu.add(updateItem);
        deviceMenu.add(defaultItem);
        deviceMenu.add(saveItem);
        deviceMenu.add(loadItem);
        deviceMenu.add(readEepromItem);
        deviceMenu.add(writeEepromItem);

        diagramsMenu = new JMenu(translate("app.ConnectionDiagrams_menu"));

        onlineDocsItem = new JMenuItem("TAPO (ONLINE)");
        licChangesItem = new JMenuItem(translate("App.Item_LicChanges"));
        onlineDocsItem.addActionListener(this);
        licChangesItem.addActionListener(this);

        // Each SchematicMenu receives this window, a label and two file names, a PDF and a text
        // file. The items appear in the diagrams menu in the order they are added, followed by the
        // online documents item and the changes item.
        SchematicMenu item1 = new SchematicMenu(this, "TAPO (PL)", "PL/_PL_schema_TAPO.pdf", "PL/_PL_info_TAPO.txt");
        diagramsMenu.add(item1);
        SchematicMenu item2 = new SchematicMenu(this, "TAPO (EN)", "EN/_EN_schema_TAPO.pdf", "EN/_EN_info_TAPO.txt");
        diagramsMenu.add(item2);
        SchematicMenu item3 = new SchematicMenu(this, "TAPO (ES)", "ES/_ES_schema_TAPO.pdf", "ES/_ES_info_TAPO.txt");
        diagramsMenu.add(item3);
        SchematicMenu item4 = new SchematicMenu(this, "TAPO (IT)", "IT/_IT_schema_TAPO.pdf", "IT/_IT_info_TAPO.txt");
        diagramsMenu.add(item4);
        SchematicMenu item5 = new SchematicMenu(this, "TAPO (RU)", "RU/_RU_schema_TAPO.pdf", "RU/_RU_info_TAPO.txt");
        diagramsMenu.add(item5);
        SchematicMenu item6 = new SchematicMenu(this, "TAPO (ZH)", "ZH/_ZH_schema_TAPO.pdf", "ZH/_ZH_info_TAPO.txt");
        diagramsMenu.add(item6);
        SchematicMenu item7 = new SchematicMenu(this, "TAPO (UZ)", "UZ/_UZ_schema_TAPO.pdf", "UZ/_UZ_info_TAPO.txt");
        diagramsMenu.add(item7);
        SchematicMenu item8 = new SchematicMenu(this, "TAPO (TH)", "TH/_TH_schema_TAPO.pdf", "TH/_TH_info_TAPO.txt");
        diagramsMenu.add(item8);
        diagramsMenu.add(onlineDocsItem);
        diagramsMenu.add(licChangesItem);
        statusBar = new ConnectionIndicator(this);
        deviceTypePanel = new StatusPanel(this);

        menuBar.add(deviceMenu);
        menuBar.add(portMenu);
        menuBar.add(languageMenu);
        menuBar.add(diagramsMenu);

        // dynamiczne tworzenie itemów menu porty z nazwami wykrytymi na starcie programu
        portNames = serialLink.getPortNames();
        if (portNames != null) {
            for (String item : portNames) {
                JMenuItem menuItem = new JMenuItem(item);

                // isPortListed looks only at items already placed in portMenu. At this point
                // portMenu is still empty, because the collected items are added in the loop
                // further down.
                if (!isPortListed(item)) {
                    menuItem.addActionListener(this);
                    portItems.add(menuItem);
                }
            }

            for (int i = 0; i < portItems.size(); i++) {
                portMenu.add(portItems.get(i));
            }
        }
        // The refresh item goes after the port names here and in every rebuild, so it stays the
        // last entry of the port menu.
        portMenu.add(refreshItem);

        // Closing the window closes the serial port and then ends the JVM with System.exit(0),
        // regardless of what dialogs or timers are still active.
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent event) {
                System.out.println("Exit app");
                serialLink.closePort();
                System.exit(0);
            }
        });
        Color tabBgColor = new Color(245, 209, 101);        
        oscilloscopePanel = new OscilloscopePanel(10, this);
        tabs = new JTabbedPane();
        
        mapPanel = new JPanel();

        deviceInfoPanel = new DevInfoPanel(this);
        mapPanel.setLayout(new GridLayout(0, 1));
        testButton.setPreferredSize(new Dimension(200, 200));
        mapPanel.setPreferredSize(new Dimension(200, 200));
        mapPanel.add(mapTables);
        
        settingsPanel = new EngineSettingsPanel(this);
        loggerViewPanel = new LogFilePanel(this);
        // The settings and device-info panels sit in scroll panes with a vertical bar that is
        // always shown. setLang re-adds these same scroll panes as tabs, which is why they are
        // kept in fields rather than locals.
        settingsScroll = new JScrollPane(settingsPanel, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        deviceScroll = new JScrollPane(deviceInfoPanel, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        JPanel frameCenter = new JPanel();
        frameCenter.setLayout(new BorderLayout());
        frameCenter.add(tabs, BorderLayout.CENTER);
        
        JPanel statusBarPanel = new JPanel();
        statusBarPanel.setPreferredSize(new Dimension(400, 30));        
        statusBarPanel.setLayout(null);
        reconnectButton = new JButton(translate("App.bComReconnect"));
        reconnectButton.setBounds(10, 5, 100, 30);     
        // File-chooser and option-pane texts are pushed into UIManager now, so dialogs created
        // later open in the loaded language. setLang calls the same method again after a switch.
        applyDialogTexts();
        

        reconnectButton.addActionListener(this);
        // The order of these tabs must match the order in which setLang re-adds them, or tab
        // titles and contents would change places after a language switch.
        tabs.add(translate("app.TabPanSettings"), settingsScroll);
        tabs.add(translate("app.TabPanOsc"), oscilloscopePanel);
        tabs.add(translate("app.TabPanMap"), mapPanel);
        tabs.add(translate("app.TabPanSigWav"), signalWavePanel);
        tabs.add(translate("app.DevInfo_Tab"), deviceScroll);
        tabs.add(translate("app.TabPan_LoggerViewer"), loggerViewPanel);
        frame.add(deviceScrollPane, BorderLayout.EAST);
        frame.add(frameCenter, BorderLayout.CENTER);

        JPanel statusPanel = new JPanel();
        statusPanel.setPreferredSize(new Dimension(800, 40));
        statusPanel.setLayout(new BorderLayout());
        statusPanel.setBackground(Color.LIGHT_GRAY);
        statusBar.setBounds(120, 10, 700, 80);

        statusPanel.add(statusBar, BorderLayout.CENTER);
        statusPanel.add(reconnectButton, BorderLayout.WEST);
        statusPanel.add(deviceTypePanel, BorderLayout.EAST);
        
        frame.add(statusPanel, BorderLayout.PAGE_END);
        
        frame.add(menuBar, BorderLayout.PAGE_START);

        // The frame becomes visible before the EEPROM reader, the update dialog and the log writer
        // exist. Those objects are created right after, while the window is already on screen.
        frame.setVisible(true);
        eepromReader = new EepromReaderDialog(this);
        updateDialog = new UpdateDialog(this);
        firmwareCheckDialog.setLocationRelativeTo(frame);
        logWriter = new LogWriter(this);

        tabs.setFocusable(false);
        // The language menu is built from the keys of languageCatalog.languages. Each key is cut
        // at its last dot and then after its last underscore. For example, "Lang_en.properties"
        // gives "Lang_en" and then "en", and that short name becomes both the item text and,
        // through its action command, the value stored under Lang.
        for (KeyValuePair item : languageCatalog.languages) {
            String name = item.key;
            int lastDotIndex = name.lastIndexOf('.');
            int lastIndex_ = name.lastIndexOf('_');
            String result = (lastDotIndex == -1) ? name : name.substring(0, lastDotIndex);
            // The underscore index is taken from the full key but applied to the dot-trimmed
            // string. The two agree only while the last underscore comes before the last dot.
            result = (lastIndex_ == -1) ? result : result.substring(lastIndex_ + 1);
            JMenuItem menuItem = new JMenuItem(result);
            menuItem.addActionListener(this);
            languageItems.add(menuItem);
        }
        for (JMenuItem item : languageItems) {
            languageMenu.add(item);
        }
    }

    /**
     * Measures the usable screen height before building the window, because the constructor reads
     * screenHeight to set the frame's minimum size. The maximum window bounds, which exclude areas
     * such as a taskbar, are divided by the vertical DPI scale of the default screen. For example,
     * 1040 device pixels at a scale of 1.25 give 832.
     */
    public static void main(String[] args) {
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        // Pobierz domyślny ekran
        GraphicsDevice gd = ge.getDefaultScreenDevice();
        // Pobierz konfigurację domyślnego ekranu
        GraphicsConfiguration gc = gd.getDefaultConfiguration();
        // Pobierz dostępne proporcje ekranu
        Rectangle rect = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        // Skalowanie DPI - uzyskaj współczynnik
        double scaleY = gc.getDefaultTransform().getScaleY();

        // Wysokość systemowa, uwzględniająca skalowanie DPI
        screenHeight = (int) (rect.getHeight() / scaleY);
        System.out.println("Dostępna wysokość okna (uwzględniając skalowanie DPI): " + screenHeight);

        // Tworzenie głównego okna
        new app();
    }

    /**
     * Returns true when portMenu already holds an item whose text equals name. JMenu.getItem
     * returns null for entries that are not menu items, such as separators, and those entries are
     * skipped. Only the menu is searched; items collected in portItems but not yet added to the
     * menu are not checked.
     */
    private boolean isPortListed(String name) {
        for (int i = 0; i < portMenu.getItemCount(); i++) {
            JMenuItem item = portMenu.getItem(i);
            if (item != null) {
                if (item.getText().equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Rebuilds the port menu from the serial link's current port list, marking the open port with
     * the clock icon. It returns early when the menu is open or when neither the port list nor the
     * current port has changed since the last rebuild. It can be called repeatedly from outside
     * this class, which the package-private final declaration allows.
     */
    final void refreshPortMenu() {
        if (portMenu == null) {
            System.err.println("menuPort is null!");
            return;
        }
        // While the menu is open, replacing its items would change entries under the user's
        // pointer, so the update is left to a later call.
        if (portMenu.isSelected()) {
            System.out.println("Dont update port list");
            return;
        }
        String[] ports = serialLink.getPortNames();
        // With no ports the menu is reduced to the refresh item. portNames and markedPort are left
        // as they were.
        if (ports == null) {
            portMenu.removeAll();
            portItems.clear();
            portMenu.add(refreshItem);
            return;
        } else if (!(portNames == null)) {
            // Arrays.equals compares the names element by element and in order, so the same ports
            // reported in a different order still trigger a rebuild.
            if (Arrays.equals(ports, portNames) && Objects.equals(markedPort, serialLink.currentPortName)) {
                return;
            }

        }
        // A copy is cached so that later changes to the array returned by getPortNames cannot
        // affect the comparison above.
        portNames = Arrays.copyOf(ports, ports.length);
        markedPort = serialLink.currentPortName;
        portMenu.removeAll();
        portItems.clear();
        for (String item : portNames) {
            JMenuItem menuItem = new JMenuItem(item);
            // The clock icon marks the port equal to currentPortName, and all other items get
            // none. The mark therefore moves when the open port changes even though the name list
            // stays the same.
            if (item.equals(serialLink.currentPortName)) {
                menuItem.setIcon(clockIcon);
            } else {
                menuItem.setIcon(null);
            }
            if (!isPortListed(item)) {
                menuItem.addActionListener(this);
                portItems.add(menuItem);
            }
        }
        for (int i = 0; i < portItems.size(); i++) {
            portMenu.add(portItems.get(i));
        }
        // The refresh item is re-added last so it always sits under the port names, matching the
        // layout the constructor creates.
        if (refreshItem == null) {
            System.err.println("SerialRefresh_item is null!");
            return;
        }
        portMenu.add(refreshItem);
    }

    /**
     * Dispatches on the event source through a series of independent if blocks rather than
     * else-if, so every block tests the same source. Only a successful port open returns early.
     * Any block that opens a modal dialog blocks this method until that dialog closes.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == reconnectButton) {
            // The reconnect button toggles: it closes the port when the indicator reports a
            // connection, and otherwise opens a new SerialTestDialog, which is stored in
            // reconnectDialog.
            if (statusBar.isConnected()) {
                serialLink.closePort();
            } else {
                reconnectDialog = new SerialTestDialog(this);
            }
        }
        // The item's text is the port name. On a failed open the loop continues, and the remaining
        // checks simply find no matching source.
        for (int i = 0; i < portItems.size(); i++) {
            if (e.getSource() == portItems.get(i)) {
                System.out.println(portItems.get(i).getText());
                if (serialLink.openPort(portItems.get(i).getText())) {
                    System.out.println("Com:" + portItems.get(i).getText() + " open succesfull");
                    return;
                } else {
                    System.out.println("Com:" + portItems.get(i).getText() + " open FAIL");
                }
            }
        }
        // A menu item's action command defaults to its text, so langName is the short name built
        // in the constructor. It is written to props.properties before setLang runs, so the choice
        // survives a restart even if the language switch fails.
        for (int i = 0; i < languageItems.size(); i++) {
            if (e.getSource() == languageItems.get(i)) {
                String langName = e.getActionCommand();
                configProps.setProperty("Lang", langName);
                try (FileWriter writer = new FileWriter(settingsDir + "\\App/props.properties")) {
                    configProps.store(writer, "These are properties");
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                System.out.println("Set language =" + langName);
                setLang(langName);
            }
        }

        if (e.getSource() == readEepromItem) {
            System.out.println("StartReading eeprom");
            // EEPROM read: asks for a target file, confirms any overwrite, then sends the read
            // request and shows the reader dialog. Choosing Cancel in the file chooser leaves the
            // device untouched.
            JFileChooser eepromChooser = new JFileChooser(settingsDir);
            eepromChooser.setDialogTitle(translate("EepromReader.chooser_SaveEEPROM"));
            eepromChooser.setFileFilter(new FileNameExtensionFilter("EEP (w2e)", "w2e", "w2e"));
            if (eepromChooser.showSaveDialog(frame) == JFileChooser.APPROVE_OPTION) {
                eepromReader.outputPath = eepromChooser.getSelectedFile().toString();
                // .w2e is appended only when the path contains it nowhere. For example, "dump"
                // becomes "dump.w2e", while "a.w2e.old" is kept as typed.
                if (!eepromReader.outputPath.contains(".w2e")) {
                    eepromReader.outputPath = eepromReader.outputPath + ".w2e";
                }
                System.out.println("Create file: " + eepromReader.outputPath);
                boolean overwrite = true;
                if (new File(eepromReader.outputPath).exists()) {
                    Object[] options = {"YES", "NO"};
                    JOptionPane optionPane = new JOptionPane(
                            translate("EepromReader.pane_OverWriteExisting"),
                            JOptionPane.WARNING_MESSAGE,
                            JOptionPane.YES_NO_OPTION,
                            null,
                            options);
                    JDialog dialog = optionPane.createDialog(frame, "EEPROM");
                    // DO_NOTHING_ON_CLOSE leaves the two buttons as the only way out of this modal
                    // dialog, so getValue returns one of the two option strings.
                    dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
                    dialog.setVisible(true);
                    if (optionPane.getValue().equals("NO")) {
                        overwrite = false;
                    }
                }
                // The EEPREAD frame is sent first. Then the reader's timeout is armed, its
                // progress bar is reset and the dialog is shown. The first line of its content
                // records the EEPROM and firmware versions taken from the status panel.
                if (overwrite) {
                    serialLink.sendFrame("EEPREAD");
                    eepromReader.timeoutTimer.start();
                    eepromReader.progressBar.setValue(0);
                    eepromReader.setLocationRelativeTo(frame);
                    eepromReader.setVisible(true);
                    eepromReader.hexContent = "HEAD:<EPVE>" + deviceStatusPanel.status.eepromVersion
                            + "<FWVE>" + deviceStatusPanel.status.firmVersion + "<END>\n";
                    eepromReader.setTitle(translate("EepromReader.tittle_EEPROMread"));
                    eepromReader.progressBar.setMaximum(32704);
                }
            }
        }
        if (e.getSource() == writeEepromItem) {
            eepromReader.startEepromWrite();
        }
        if (e.getSource() == openLogItem) {

        }
        // Saving goes through saveSettings, which also handles choosing the file and confirming an
        // overwrite.
        if (e.getSource() == saveItem) {
            saveSettings();
        }
        if (e.getSource() == loadItem) {
            // Only InterruptedException from the pauses is caught here. A non-numeric value in the
            // file makes Integer.parseInt or Float.parseFloat throw NumberFormatException, which
            // ends the load part-way through, with the settings applied up to that point left in
            // place.
            try {

                JFileChooser fileChooser = new JFileChooser(settingsDir);
                FileNameExtensionFilter filter1 = new FileNameExtensionFilter("Tapo device settings",
                        "tds", "tds");
                fileChooser.setFileFilter(filter1);
                fileChooser.setDialogTitle(translate("App.FileChooser_openTittle"));

                // settingsProps is cleared before the dialog opens. A cancelled open therefore
                // still empties it, and the next save starts with only the keys saveSettings
                // writes.
                settingsProps.clear();
                int userSelection = fileChooser.showOpenDialog(frame);
                if (userSelection == JFileChooser.APPROVE_OPTION) {
                    // A read error returns before any setting is touched.
                    try (FileReader reader = new FileReader(fileChooser.getSelectedFile())) {
                        settingsProps.load(reader);
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        return;
                    }
                    // Without a device the file is only previewed. Values go into the panels,
                    // patterns are parsed locally and the version fields fill the info panels, but
                    // nothing is sent. A dialog then tells the user what was loaded.
                    if (!statusBar.isConnected()) {
                        // FixedAngle is stored in whole units and passed to selectAngle multiplied
                        // by 100, so a stored 12 becomes 1200. Every missing key falls back to the
                        // default given in its getProperty call.
                        int angle = Integer.parseInt(settingsProps.getProperty("FixedAngle", "0"));
                        settingsPanel.selectAngle(angle * 100);

                        settingsPanel.selectMode(Integer.parseInt(settingsProps.getProperty("MoveSelect", "0")));
                        settingsPanel.setCam1Enabled(settingsProps.getProperty("Cam1Enable", "false").equals("true"));
                        settingsPanel.cam1PhaseShiftBox.setSelected(settingsProps.getProperty("Cam1PhaseShift", "false").equals("true"));
                        settingsPanel.cam1FastPhaseBox.setSelected(settingsProps.getProperty("Cam1_FastPhase", "false").equals("true"));
                        settingsPanel.setCam2Enabled(settingsProps.getProperty("Cam2Enable", "false").equals("true"));
                        settingsPanel.cam2PhaseShiftBox.setSelected(settingsProps.getProperty("Cam2PhaseShift", "false").equals("true"));
                        settingsPanel.cam2FastPhaseBox.setSelected(settingsProps.getProperty("Cam2_FastPhase", "false").equals("true"));
                        settingsPanel.setMinTps(Integer.parseInt(settingsProps.getProperty("TpsMin", "0")));
                        settingsPanel.setMaxTps(Integer.parseInt(settingsProps.getProperty("TpsMax", "0")));

                        // GasSwitchDelay is stored in seconds and the combo is selected in
                        // milliseconds, so "2.5" becomes 2500 and a missing key gives 5000.
                        settingsPanel.selectGasDelay((int) (Float.parseFloat(settingsProps.getProperty("GasSwitchDelay", "5.0")) * 1000f));
                        (settingsProps.getProperty("GasSignal", "HIGH").equals("HIGH") ? settingsPanel.gasHighRadio : settingsPanel.gasLowRadio).setSelected(true);
                        settingsPanel.selectAdaptSpeed((int) Float.parseFloat(settingsProps.getProperty("AdaptationSpeed", "5.0")));
                        settingsPanel.selectToothAdapt(Integer.parseInt(settingsProps.getProperty("AdaptationTooth", "10")));
                        settingsPanel.setAdaptRpm(Integer.parseInt(settingsProps.getProperty("StartStopRpm", "0")), false);

                        String cam1JsonPattern = null, cam2JsonPattern = null;
                        String crankJsonPattern;
                        // A stored pattern is fed to messageParser as if it had come from the
                        // device. When a pattern is missing, a default wave of that kind is drawn
                        // with argument 0 and the settings panel is told that the scan finished
                        // with 0 and false.
                        if ((crankJsonPattern = settingsProps.getProperty("CrankPat")) != null) {
                            messageParser.parseMessage(crankJsonPattern);
                        } else {
                            signalWavePanel.createCrankType0(0);
                            settingsPanel.onCrankScanDone(0, false);
                        }
                        if ((cam1JsonPattern = settingsProps.getProperty("Cam1Pat")) != null) {
                            messageParser.parseMessage(cam1JsonPattern);
                        } else {
                            signalWavePanel.createCrankType1(0);
                            settingsPanel.onCamScanDone(1, 0, false);
                        }

                        if ((cam2JsonPattern = settingsProps.getProperty("Cam2Pat")) != null) {
                            messageParser.parseMessage(cam2JsonPattern);
                        } else {
                            signalWavePanel.createCrankType2(0);
                            settingsPanel.onCamScanDone(2, 0, false);
                        }

                        signalWavePanel.repaint();

                        // In this branch UserInfo is passed still hex-encoded to setEncodedText.
                        // The connected branch instead decodes it with decodeHex before showing
                        // it.
                        deviceInfoPanel.setEncodedText(settingsProps.getProperty("UserInfo", ""));
                        if (settingsProps.getProperty("HallVoltage", "5").equals("5")) {
                            settingsPanel.hall5vRadio.setSelected(true);
                        } else {
                            settingsPanel.hall4vRadio.setSelected(true);
                        }
                        if (settingsProps.getProperty("UseMap", "true").equals("true")) {
                            settingsPanel.setMapButton(true);
                        } else {
                            settingsPanel.setMapButton(false);
                        }

                        // Missing map keys fall back to two-point maps written in the same JSON
                        // form that saveSettings produces. For example, the ignition default is
                        // [[500,0],[8000,0]].
                        mapTables.loadIgnition(messageParser.parsePoints(settingsProps.getProperty("RPM_MAP", "{\"POI\":2,\"AR\":\"[[500,0],[8000,0]]\"}")));
                        mapTables.loadTps(messageParser.parsePoints(settingsProps.getProperty("TPS_MAP", "{\"POI\":2,\"AR\":\"[[0,100],[1000,100]]\"}")));
                        mapTables.loadMap(messageParser.parsePoints(settingsProps.getProperty("MAP_MAP", "{\"POI\":2,\"AR\":\"[[0,100],[4000,100]]\"}")));

                        float hwVersion = Float.parseFloat(settingsProps.getProperty("HardVersion", "0.0"));
                        int fwVersion = Integer.parseInt(settingsProps.getProperty("FirmVersion", "0"));
                        int serialNumber = Integer.parseInt(settingsProps.getProperty("SerNumber", "0"));
                        int serialDate = Integer.parseInt(settingsProps.getProperty("SerDate", "0"));

                        deviceInfoPanel.setHwVersion(hwVersion);
                        deviceInfoPanel.setFirmVer(fwVersion);
                        deviceStatusPanel.status.firmVersion = fwVersion;
                        deviceInfoPanel.setSerial(serialNumber);
                        deviceInfoPanel.setSerialDate(serialDate);
                        deviceStatusPanel.repaint();

                        // The serial number is zero-padded to six digits, so 4711 shows as 004711.
                        String devVersion = "HW=" + hwVersion + "   FW=" + fwVersion + "   SN=" + String.format("%06d", serialNumber);

                        // BL_version defaults to -1 when the file does not contain it, and the
                        // value is copied to both the status panel and the info panel.
                        int boot = Integer.parseInt(settingsProps.getProperty("BL_version", "-1"));
                        deviceStatusPanel.status.bootloaderVersion = boot;
                        deviceInfoPanel.setBootloaderVer(boot);
                        String deviceType = settingsProps.getProperty("DevType", "1");
                        deviceInfoPanel.setDevType(Integer.parseInt(deviceType));
                        // The type panel shows WarAnalog for DevType "0" and WarDigtal for
                        // anything else, including the default "1". saveSettings writes "1" only
                        // when the status type is 'D'.
                        statusBar.warningSent = true;
                        deviceTypePanel.setMode(deviceType.equals("0") ? StatusPanel.StatusMode.WarAnalog : StatusPanel.StatusMode.WarDigtal);

                        JOptionPane.showMessageDialog(frame,
                                translate("App.MessageDialog_DevNotConnected") + "\n"
                                + translate("App.MessageDialog_SettingsPreview") + "\n" + devVersion + "   BL=" + boot,
                                translate("App.MessageDialog_SettingsPreview"), JOptionPane.INFORMATION_MESSAGE);
                        deviceStatusPanel.repaint();
                    } else {
                        int angle = Integer.parseInt(settingsProps.getProperty("FixedAngle", "0"));
                        settingsPanel.selectAngle(angle * 100);
                        System.out.println("FixedAngle = " + angle);
                        serialLink.sendAngle(angle);
                        Thread.sleep(100);
                        int moveSelect = Integer.parseInt(settingsProps.getProperty("MoveSelect", "0"));
                        settingsPanel.selectMode(moveSelect);
                        System.out.println("Move select = " + moveSelect);
                        // moveSelect is used as an index into modeNames, so the stored value must
                        // be a valid index into that array.
                        serialLink.sendMove(settingsPanel.modeNames[moveSelect]);
                        Thread.sleep(100);
                        if (settingsProps.getProperty("Cam1Enable", "false").equals("true")) {
                            settingsPanel.setCam1Enabled(true);
                            serialLink.sendCam1Enable(true);
                        } else {
                            settingsPanel.setCam1Enabled(false);
                            serialLink.sendCam1Enable(false);
                        }
                        Thread.sleep(100);
                        if (settingsProps.getProperty("Cam1PhaseShift", "false").equals("true")) {
                            settingsPanel.cam1PhaseShiftBox.setSelected(true);
                            serialLink.sendCam1Phase(true);
                        } else {
                            settingsPanel.cam1PhaseShiftBox.setSelected(false);
                            serialLink.sendCam1Phase(false);
                        }
                        Thread.sleep(100);
                        if (settingsProps.getProperty("Cam1_FastPhase", "false").equals("true")) {
                            settingsPanel.cam1FastPhaseBox.setSelected(true);
                            serialLink.sendCamFast(1, true);
                        } else {
                            settingsPanel.cam1FastPhaseBox.setSelected(false);
                            serialLink.sendCamFast(1, false);
                        }
                        Thread.sleep(100);
                        if (settingsProps.getProperty("Cam2Enable", "false").equals("true")) {
                            settingsPanel.setCam2Enabled(true);
                            serialLink.sendCam2Enable(true);
                        } else {
                            settingsPanel.setCam2Enabled(false);
                            serialLink.sendCam2Enable(false);
                        }
                        Thread.sleep(100);
                        if (settingsProps.getProperty("Cam2PhaseShift", "false").equals("true")) {
                            settingsPanel.cam2PhaseShiftBox.setSelected(true);
                            serialLink.sendCam2Phase(true);
                        } else {
                            settingsPanel.cam2PhaseShiftBox.setSelected(false);
                            serialLink.sendCam2Phase(false);
                        }
                        Thread.sleep(100);
                        if (settingsProps.getProperty("Cam2_FastPhase", "false").equals("true")) {
                            settingsPanel.cam2FastPhaseBox.setSelected(true);
                            serialLink.sendCamFast(2, true);
                        } else {
                            settingsPanel.cam2FastPhaseBox.setSelected(false);
                            serialLink.sendCamFast(2, false);
                        }
                        Thread.sleep(100);
                        // UserInfo is hex text. The panel receives the decoded text, while the
                        // device is sent the stored hex string unchanged.
                        deviceInfoPanel.setInfoText(
                                DevInfoPanel.decodeHex(settingsProps.getProperty("UserInfo", "")));
                        serialLink.sendInfo(settingsProps.getProperty("UserInfo", ""));
                        Thread.sleep(100);

                        // The start-stop RPM is applied with true here, where the preview branch
                        // passes false. A value of 0 is what saveSettings writes when the
                        // start-stop box was off.
                        int startStopRpm = Integer.parseInt(settingsProps.getProperty("StartStopRpm", "0"));
                        settingsPanel.setAdaptRpm(startStopRpm, true);
                        serialLink.sendSas(startStopRpm);
                        Thread.sleep(100);

                        int minTps = Integer.parseInt(settingsProps.getProperty("TpsMin", "0"));
                        settingsPanel.setMinTps(minTps);
                        System.out.println("TpsMin = " + minTps);
                        // TpsMin and TpsMax are stored as integers and sent as value × 5.7 / 1000.
                        // For example, 500 is sent as 2.85, which reverses the rounding done in
                        // saveSettings.
                        serialLink.sendTpsMin(minTps * 5.7f / 1000f);
                        Thread.sleep(100);

                        int maxTps = Integer.parseInt(settingsProps.getProperty("TpsMax", "0"));
                        settingsPanel.setMaxTps(maxTps);
                        System.out.println("TpsMax = " + maxTps);
                        serialLink.sendTpsMax(maxTps * 5.7f / 1000f);
                        Thread.sleep(100);

                        float gasDelay = Float.parseFloat(settingsProps.getProperty("GasSwitchDelay", "5.0"));
                        settingsPanel.selectGasDelay((int) (gasDelay * 1000));
                        // The delay goes out as a raw GSD frame in milliseconds, so "2.5" is sent
                        // as GSD=2500.
                        serialLink.sendFrame("GSD=" + (int) (gasDelay * 1000));
                        System.out.println("GasSwitchDelay =" + gasDelay);
                        Thread.sleep(100);

                        if (settingsProps.getProperty("GasSignal", "HIGH").equals("HIGH")) {
                            settingsPanel.gasHighRadio.setSelected(true);
                            serialLink.sendGasHigh();
                        } else {
                            settingsPanel.gasLowRadio.setSelected(true);
                            serialLink.sendGasLow();
                        }
                        Thread.sleep(100);
                        // AdaptationSpeed is truncated for the combo but sent as the full float.
                        // For example, "2.5" selects 2 and sends 2.5.
                        float adaptSpeed = Float.parseFloat(settingsProps.getProperty("AdaptationSpeed", "5.0"));
                        settingsPanel.selectAdaptSpeed((int) adaptSpeed);
                        serialLink.sendAspd(adaptSpeed);
                        System.out.println("Adaptation speed =" + adaptSpeed);
                        Thread.sleep(100);
                        int adopSelect = Integer.parseInt(settingsProps.getProperty("AdaptationTooth", "10"));
                        settingsPanel.selectToothAdapt(adopSelect);
                        serialLink.sendAdop(adopSelect);
                        System.out.println("Tooth Adap = " + adopSelect);
                        Thread.sleep(100);
                        if (settingsProps.getProperty("HallVoltage", "5").equals("5")) {
                            settingsPanel.hall5vRadio.setSelected(true);
                            serialLink.sendVhal(5);
                        } else {
                            settingsPanel.hall4vRadio.setSelected(true);
                            serialLink.sendVhal(4);
                        }
                        Thread.sleep(100);
                        // UseMap "true" is sent through sendRmapUse, and any other value sends the
                        // literal frame RMAP=USE=3.
                        if (settingsProps.getProperty("UseMap", "true").equals("true")) {
                            settingsPanel.setMapButton(true);
                            serialLink.sendRmapUse();
                        } else {
                            settingsPanel.setMapButton(false);
                            serialLink.sendFrame("RMAP=USE=3");
                        }
                        Thread.sleep(100);
                        // Each map is loaded into mapTables just before its send call, in
                        // ignition, TPS and MAP order, with a pause after each send.
                        mapTables.loadIgnition(messageParser.parsePoints(settingsProps.getProperty("RPM_MAP", "{\"POI\":2,\"AR\":\"[[500,0],[8000,0]]\"}")));
                        mapTables.sendIgnitionMap();
                        Thread.sleep(100);

                        mapTables.loadTps(messageParser.parsePoints(settingsProps.getProperty("TPS_MAP", "{\"POI\":2,\"AR\":\"[[0,100],[1000,100]]\"}")));
                        mapTables.sendTpsMap();
                        Thread.sleep(100);

                        mapTables.loadMap(messageParser.parsePoints(settingsProps.getProperty("MAP_MAP", "{\"POI\":2,\"AR\":\"[[0,100],[4000,100]]\"}")));
                        mapTables.sendMapMap();
                        Thread.sleep(100);

                        JOptionPane.showMessageDialog(frame, translate("App.MessageDialog_DataLoaded"));
                    }
                }
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
        if (e.getSource() == updateItem) {
            // The menu passes null as the file name, and runUpdate hands that value on to
            // FirmwareUpdater.launch unchanged.
            runUpdate(null);
        }
        if (e.getSource() == defaultItem) {
            JCheckBox checkBox = new JCheckBox(translate("App.FileChooser_saveTittle"));
            checkBox.setSelected(true);
            // The options here are No, Yes, then the checkbox, the reverse of runUpdate. The
            // choice is matched by translated text rather than by position, so the order only
            // changes how the buttons are laid out.
            Object[] options = {translate("App.paneNo"), translate("App.paneYes"), checkBox};
            //custom title, warning icon

            JOptionPane optionPane = new JOptionPane(translate("App.paneQuestionRestoreDef"),
                    JOptionPane.WARNING_MESSAGE,
                    JOptionPane.YES_NO_OPTION,
                    null,
                    options);

            JDialog dialog = optionPane.createDialog(frame, translate("App.paneWatchOut"));
            dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
            dialog.setVisible(true);
            if (optionPane.getValue().equals(translate("App.paneYes"))) {
                // With the checkbox left on, the current settings are saved through the normal
                // save dialog first. Cancelling that file dialog does not stop the reset.
                if (checkBox.isSelected()) {
                    saveSettings();
                }
                // The info text is cleared whether or not the DEFAULT frame was sent. The waiting
                // notice appears only when sendFrame reports success.
                boolean defaultSent = serialLink.sendFrame("DEFAULT");
                deviceInfoPanel.setInfoText("");
                if (true == defaultSent) {
                    optionPane = new JOptionPane(translate("App.paneRetoringDefault"),
                            JOptionPane.INFORMATION_MESSAGE,
                            JOptionPane.DEFAULT_OPTION, null,
                            new Object[]{}, null);

                    // The notice has no buttons and cannot be closed by the user. A one-shot 20 s
                    // Swing timer disposes it. The timer is started before setVisible because a
                    // modal dialog's setVisible blocks until the dialog is disposed, so starting
                    // it later would never release the dialog.
                    restoreDialog = optionPane.createDialog(frame, translate("App.paneWatchOut"));
                    restoreDialog.setModal(true);
                    restoreDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
                    restoreDialog.pack();

                    // Zamknij okno po 20 sekundach
                    Timer timer = new Timer(20000, new AbstractAction() {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            restoreDialog.dispose();
                        }
                    });
                    timer.setRepeats(false);
                    timer.start();

                    restoreDialog.setVisible(true);
                }
            }
        }
        if (e.getSource() == licChangesItem) {
            if (Desktop.isDesktopSupported()) {
                Desktop desktop = Desktop.getDesktop();
                try {
                    // Opens the Docs folder, relative to the working directory, in the system file
                    // browser. A failure, or a desktop without this support, is only logged.
                    desktop.open(new File("Docs/"));
                } catch (IOException ex) {
                    System.out.println("Błąd podczas otwierania eksploratora plików: " + ex.getMessage());
                }
            } else {
                System.out.println("Funkcja Desktop nie jest obsługiwana na tym systemie.");
            }
        }
        if (e.getSource() == onlineDocsItem) {
            // Opens the online documentation page in the default browser. A malformed URI or a
            // failed browse prints a stack trace, and nothing is shown to the user.
            String url = "http://velmar.example/velmar/online-docs";
            if (Desktop.isDesktopSupported()) {
                Desktop desktop = Desktop.getDesktop();
                try {
                    desktop.browse(new URI(url));
                } catch (IOException | URISyntaxException ex) {
                    ex.printStackTrace();
                }
            } else {
                System.out.println("Otwieranie linków nie jest obsługiwane na tym systemie.");
            }
        }
        // Unlike refreshPortMenu, this rebuild runs unconditionally, after the serial link rescans
        // its ports. It does not update portNames or markedPort, so the next refreshPortMenu still
        // compares against its older cache and may rebuild once more.
        if (e.getSource() == refreshItem) {
            serialLink.rescanPorts();
            statusBar.setStatusText("-");
            portMenu.removeAll();
            portItems.clear();
            if (serialLink.getPortNames() != null) {
                for (String item : serialLink.getPortNames()) {
                    JMenuItem menuItem = new JMenuItem(item);
                    menuItem.setIcon(item.equals(serialLink.currentPortName) ? clockIcon : null);
                    if (!isPortListed(item)) {
                        menuItem.addActionListener(this);
                        portItems.add(menuItem);
                    }
                }
                for (int i = 0; i < portItems.size(); i++) {
                    portMenu.add(portItems.get(i));
                }
            }
            portMenu.add(refreshItem);
        }
    }

    /**
     * Switches the language at run time. It reloads the bundle for the new locale, then re-sets
     * the translated texts held by this window, the settings panel, the map panel, the device
     * panels and the log viewer. It ends by updating the UIManager dialog texts for choosers and
     * panes created afterwards.
     */
    private void setLang(final String langName) {
        locale = new Locale(languageCatalog.findLanguageCode(langName));

        messages = ResourceBundle.getBundle("lang.Lang", locale);

        deviceMenu.setText(translate("app.Device_menu"));
        updateItem.setText(translate("app.Update_menu_item"));
        refreshItem.setText(translate("app.SerialRefresh_item"));
        portMenu.setText(translate("app.menuPort"));
        languageMenu.setText(translate("app.language_menu"));
        saveItem.setText(translate("app.Save_item"));
        loadItem.setText(translate("app.Load_item"));
        defaultItem.setText(translate("App.Default_item"));
        licChangesItem.setText(translate("App.Item_LicChanges"));
        readEepromItem.setText(translate("app.EEP_Read_item"));
        writeEepromItem.setText(translate("app.EEP_Write_item"));
        diagramsMenu.setText(translate("app.ConnectionDiagrams_menu"));
        
        reconnectButton.setText(translate("App.bComReconnect"));
        
        // The tabs are removed and re-added with new titles in the constructor's order. When the
        // first tab is added to an empty JTabbedPane it becomes selected, so the window returns to
        // the settings tab after a switch.
        tabs.removeAll();
        
        tabs.add(translate("app.TabPanSettings"), settingsScroll);
        tabs.add(translate("app.TabPanOsc"), oscilloscopePanel);
        tabs.add(translate("app.TabPanMap"), mapPanel);
        tabs.add(translate("app.TabPanSigWav"), signalWavePanel);
        tabs.add(translate("app.DevInfo_Tab"), deviceScroll);
        tabs.add(translate("app.TabPan_LoggerViewer"), loggerViewPanel);
        // Each tooth label joins the translated word with the panel's current count, so a crank
        // count of 60 ends in " = 60".
        settingsPanel.crankToothLabel.setText(translate("Settings.Tooth") + " = " + settingsPanel.crankTooth);
        settingsPanel.cam1ToothLabel.setText(translate("Settings.Tooth") + " = " + settingsPanel.cam1Tooth);
        settingsPanel.cam2ToothLabel.setText(translate("Settings.Tooth") + " = " + settingsPanel.cam2Tooth);
        settingsPanel.adaptBox.setText(translate("Settings.cbCrankAdaptation"));
        settingsPanel.crankScanLabel.setText(translate("Settings.CrankScanTittle"));
        settingsPanel.moveLabel.setText(translate("Settings.MoveLabel"));
        settingsPanel.startCrankScanButton.setText(translate("Settings.bStart_Crank_Scan"));
        settingsPanel.readCrankButton.setText(translate("Settings.bCrank_Read"));
        settingsPanel.tpsManualBox.setText(translate("Settings.TpsManual_CheckBox"));
        settingsPanel.cam1Panel.setBorder(BorderFactory.createTitledBorder(translate("Settings.CAM1_Panel")));
        settingsPanel.cam1UseBox.setText(translate("Settings.cbCam1_use"));
        settingsPanel.cam1PhaseShiftBox.setText(translate("Settings.cbCam1_PhaseShift"));
        settingsPanel.cam1ScanButton.setText(translate("Settings.bCam1StartScan"));
        settingsPanel.cam1PatternButton.setText(translate("Settings.bCam1_GetPattern"));
        settingsPanel.cam2Panel.setBorder(BorderFactory.createTitledBorder(translate("Settings.CAM2_Panel")));
        settingsPanel.cam2UseBox.setText(translate("Settings.cbCam2_use"));
        settingsPanel.cam2PhaseShiftBox.setText(translate("Settings.cbCam2_PhaseShift"));
        settingsPanel.cam2ScanButton.setText(translate("Settings.bCam2StartScan"));
        settingsPanel.cam2PatternButton.setText(translate("Settings.bCam2_GetPattern"));
        settingsPanel.advancePanel.setBorder(BorderFactory.createTitledBorder(translate("Settings.Advance_Panel")));
        settingsPanel.genericPanel.setBorder(BorderFactory.createTitledBorder(translate("Settings.Generic_Panel")));
        settingsPanel.tpsPanel.setBorder(BorderFactory.createTitledBorder(translate("Settings.TPS_Panel_Border")));
        settingsPanel.crankPanel.setBorder(BorderFactory.createTitledBorder(translate("Settings.Crank_Panel")));
        settingsPanel.gasDelayLabel.setText(translate("Settings.GasDelayLabel"));
        settingsPanel.adaptSpeedLabel.setText(translate("Settings.AngleAdaptSpeedLabel"));
        settingsPanel.gasHighRadio.setText(translate("Settings.rb_GasON_High"));
        settingsPanel.gasLowRadio.setText(translate("Settings.rb_GasON_Low"));
        settingsPanel.toothAdaptLabel.setText(translate("Settings.ToothAdaptLabel"));
        settingsPanel.hallVoltLabel.setText(translate("Settings.Hall_volt_lab"));
        settingsPanel.setMaxTpsButton.setText(translate("Settings.bSetMaxTPS"));
        settingsPanel.setMinTpsButton.setText(translate("Settings.bSetMinTPS"));
        settingsPanel.startStopBox.setText(translate("Settings.CB_StartStop"));
        settingsPanel.hall4vRadio.setText(translate("Settings.rb_Hall_4V"));
        settingsPanel.angleLabel.setText(translate("Settings.AngleLabel"));
        settingsPanel.cam1FastPhaseBox.setText(translate("Settings.cbCam1_FastPhase"));
        settingsPanel.cam2FastPhaseBox.setText(translate("Settings.cbCam2_FastPhase"));
        settingsPanel.switchPanel.setBorder(BorderFactory.createTitledBorder(translate("Settings.Switch_Panel")));
        settingsPanel.diagPanel.setBorder(BorderFactory.createTitledBorder(translate("Settings.Daig_Panel")));
        settingsPanel.downLimitLabel.setText(translate("Settings.JLab_RPM_Down_limit"));
        settingsPanel.gasActiveLabel.setText(translate("Settings.Gas_ActiveLabel"));
        // Both toggle buttons hold their state only in their background colour, so the suffix is
        // derived from it: a red emulation button reads OFF, and a green map button reads ON.
        if (settingsPanel.emulOnOffButton.getBackground().equals(Color.RED)) {
            settingsPanel.emulOnOffButton.setText(translate("Settings.JB_EmulOnOff") + ": OFF");
        } else {
            settingsPanel.emulOnOffButton.setText(translate("Settings.JB_EmulOnOff") + ": ON");
        }
        if (settingsPanel.mapButton.getBackground().equals(Color.GREEN)) {
            settingsPanel.mapButton.setText(translate("Settings.cb_UseMapBut") + ": ON");
        } else {
            settingsPanel.mapButton.setText(translate("Settings.cb_UseMapBut") + ": OFF");
        }
        mapTables.sendButton.setText(translate("MapGraph.SendMap"));
        mapTables.readButton.setText(translate("MapGraph.ReadMap"));
        mapTables.resetButton.setText(translate("MapGraph.Reset"));
        mapTables.tpsRadio.setText(translate("Settings.TPS_Panel_Border"));
        mapTables.negAngleCheckBox.setText(translate("MapGrph.NegativeAngle_CheckBox"));
        deviceStatusPanel.loadLabels();
        // Each info-panel value is passed back through its own setter, so any translated text
        // those setters build is produced again with the new bundle.
        deviceInfoPanel.setDevType(deviceInfoPanel.devType);
        deviceInfoPanel.setFirmVer(deviceInfoPanel.firmVer);
        deviceInfoPanel.setBootloaderVer(deviceInfoPanel.bootloaderVer);
        deviceInfoPanel.setSerial(deviceInfoPanel.serial);
        deviceInfoPanel.setHwVersion(deviceInfoPanel.hwVersion);
        deviceInfoPanel.sendButton.setText(translate("DevInfo.SendTextButton"));
        deviceInfoPanel.userInfoPanel.setBorder(BorderFactory.createTitledBorder(translate("DevInfo.UserInfoPanel")));
        deviceInfoPanel.appVersionLabel.setText(translate("DevInfo.AppVersion") + ": " + appTitle);

        deviceStatusPanel.repaint();

        statusBar.repaint();

        // The logger labels are re-set only when a log view and its RPM component exist. The open
        // button and file-name label below are re-set in every case.
        if (loggerViewPanel.logView != null && loggerViewPanel.logView.rpmComp != null) {
            LogViewer logView = loggerViewPanel.logView;
            logView.rpmComp.setLabels(translate("DataLoger.RPMComp_RPM_name"), translate("DataLoger.RPMComp_RPM_Unit"));
            logView.angleComp.setLabels(translate("DataLoger.AngComp_name"), "°");
            logView.reqAngleComp.setLabels(translate("DataLoger.ExanComp_name"), "°");
            logView.tpsComp.setLabels(translate("DataLoger.TPSComp_name"), "V");
            logView.mapComp.setLabels(translate("DataLoger.MAPComp_name"), translate("DataLoger.MAPComp_Unit"));
            logView.repaint();
        }
        loggerViewPanel.openButton.setText(translate("DL_Panel.OpenLogFile_BUTT"));
        loggerViewPanel.fileNameLabel.setText(translate("DL_Panel.FileName") + (loggerViewPanel.selectedFile == null ? "" : loggerViewPanel.selectedFile.getName()));
        // Dialog texts are updated last, after messages already holds the new bundle.
        applyDialogTexts();        

    }

    /**
     * Opens Docs/<name>, relative to the working directory, with the desktop's default
     * application. A missing file, or a platform without Desktop support, shows an error dialog. A
     * failure while opening is only printed.
     */
    final void openDocument(String name) {
        if (Desktop.isDesktopSupported()) {
            System.out.println("Desktop is supported");
            try {
                File myFile = new File("Docs/" + name);
                if (!myFile.exists()) {
                    JOptionPane.showMessageDialog(frame, translate("App.MessageDialog_FileDontExist"), "Inane error", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                Desktop.getDesktop().open(myFile);
            } catch (IOException ex) {
                System.out.println("No file");
                ex.printStackTrace();
            }
        } else {
            JOptionPane.showMessageDialog(frame, translate("App.MessageDialog_FileOpenError"), "Inane error", JOptionPane.ERROR_MESSAGE);
        }

    }

    /**
     * Asks for confirmation before a firmware update. On Yes it saves the settings when the
     * checkbox is ticked, then calls FirmwareUpdater.launch and keeps the returned object in
     * firmwareUpdater. The checkbox state is also passed to launch, together with the bootloader
     * version from the status panel and fileName, which is null when the menu starts the update.
     */
    public final void runUpdate(String fileName) {
        JCheckBox checkBox = new JCheckBox(translate("App.paneDefaultSettings"));
        checkBox.setSelected(true);
        Object[] options = {translate("App.paneYes"), translate("App.paneNo"), checkBox};
        //custom title, warning icon
        JOptionPane optionPane = new JOptionPane(translate("App.paneMakeUpdate"),
                JOptionPane.WARNING_MESSAGE,
                JOptionPane.YES_NO_OPTION,
                null,
                options);

        JDialog dialog = optionPane.createDialog(frame, translate("App.paneWatchOut"));
        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        dialog.setVisible(true);
        // The dialog cannot be closed except through its buttons, and only the translated Yes text
        // starts the update. The checkbox is a component rather than a button, so it does not
        // close the dialog.
        if (optionPane.getValue().equals(translate("App.paneYes"))) {
            if (checkBox.isSelected()) {
                saveSettings();
            }
            firmwareUpdater = FirmwareUpdater.launch(this, checkBox.isSelected(), deviceStatusPanel.status.bootloaderVersion, fileName);
        }
    }

    /**
     * Copies the current panel and status values into settingsProps, then asks for a .tds file and
     * writes the properties there. Values are captured before the dialog opens, so cancelling the
     * dialog still leaves settingsProps updated for a later save.
     */
    private void saveSettings() {
        // FixedAngle stores the combo's selected item as text, the unit the load path multiplies
        // by 100 before calling selectAngle.
        settingsProps.setProperty("FixedAngle", settingsPanel.angleCombo.getSelectedItem() + "");
        settingsProps.setProperty("MoveSelect", deviceState.moveSelect + "");
        settingsProps.setProperty("Cam1Enable", settingsPanel.cam1UseBox.isSelected() + "");
        settingsProps.setProperty("Cam1PhaseShift", settingsPanel.cam1PhaseShiftBox.isSelected() + "");
        settingsProps.setProperty("Cam1_FastPhase", settingsPanel.cam1FastPhaseBox.isSelected() + "");
        settingsProps.setProperty("Cam2Enable", settingsPanel.cam2UseBox.isSelected() + "");
        settingsProps.setProperty("Cam2PhaseShift", settingsPanel.cam2PhaseShiftBox.isSelected() + "");
        settingsProps.setProperty("Cam2_FastPhase", settingsPanel.cam2FastPhaseBox.isSelected() + "");
        // TPS voltages are stored as integers using round(volt / 5.7 × 1000). For example, 2.85 V
        // is stored as 500, which loading converts back to 2.85.
        settingsProps.setProperty("TpsMin", Math.round(settingsPanel.tpsMinVolt / 5.7d * 1000d) + "");
        settingsProps.setProperty("TpsMax", Math.round(settingsPanel.tpsMaxVolt / 5.7d * 1000d) + "");
        settingsProps.setProperty("GasSwitchDelay", settingsPanel.gasDelayCombo.getSelectedItem() + "");
        // StartStopRpm is written as 0 when the start-stop box is off, regardless of the slider
        // position.
        int adaptRpm = 0;
        if (settingsPanel.startStopBox.isSelected()) {
            adaptRpm = settingsPanel.rpmSlider.getValue();
        }

        settingsProps.setProperty("StartStopRpm", adaptRpm + "");
        // UserInfo is stored hex-encoded, which is why the load paths decode it or pass it to
        // setEncodedText.
        settingsProps.setProperty("UserInfo", DevInfoPanel.encodeHex(deviceInfoPanel.infoTextArea.getText()));
        // UseMap is "true" unless the map button is red. setLang instead checks for green when it
        // labels the same button.
        settingsProps.setProperty("UseMap", !settingsPanel.mapButton.getBackground().equals(Color.RED) + "");
        settingsProps.setProperty("FirmVersion", deviceStatusPanel.status.firmVersion + "");
        settingsProps.setProperty("HardVersion", deviceStatusPanel.status.hwVersion + "");
        settingsProps.setProperty("SerNumber", deviceStatusPanel.status.serialNumber + "");
        settingsProps.setProperty("SerDate", deviceInfoPanel.serialDate + "");

        // Patterns are written only when messageParser holds one. Otherwise a value from an
        // earlier load remains in settingsProps. lastCmd0Json goes to Cam1Pat, lastCmd2Json to
        // Cam2Pat and lastCmd1Json to CrankPat.
        if (messageParser.lastCmd0Json != null) {
            settingsProps.setProperty("Cam1Pat", messageParser.lastCmd0Json + "");
        }

        if (messageParser.lastCmd2Json != null) {
            settingsProps.setProperty("Cam2Pat", messageParser.lastCmd2Json + "");
        }

        if (messageParser.lastCmd1Json != null) {
            settingsProps.setProperty("CrankPat", messageParser.lastCmd1Json + "");
        }

        if (settingsPanel.gasHighRadio.isSelected()) {
            settingsProps.setProperty("GasSignal", "HIGH");
        } else {
            settingsProps.setProperty("GasSignal", "LOW");
        }

        settingsProps.setProperty("AdaptationSpeed", settingsPanel.adaptSpeedCombo.getSelectedItem() + "");
        settingsProps.setProperty("AdaptationTooth", settingsPanel.toothAdaptCombo.getSelectedItem() + "");
        settingsProps.setProperty("BL_version", deviceStatusPanel.status.bootloaderVersion + "");
        // DevType is "1" for a status type of 'D' and "0" for anything else, matching the load
        // path's choice between the digital and analog warning.
        settingsProps.setProperty("DevType", (deviceStatusPanel.status.deviceType == 'D') ? "1" : "0");

        if (settingsPanel.hall4vRadio.isSelected()) {
            settingsProps.setProperty("HallVoltage", "4");
        } else {
            settingsProps.setProperty("HallVoltage", "5");
        }

        // mapy zapisywane jako JSON: {"POI":n,"AR":"[[x,y],...]"}
        String ignitionRows = "";
        // Ignition x is position + 500, and y is level truncated to an int and then divided by 10
        // as an integer. For example, position 1500.0 and level 125.7 give [2000,12].
        String ignitionHead = "{\"POI\":" + mapTables.ignitionPoints.size() + ",\"AR\":\"[";
        // Assigning a new listIterator to mapTables' shared field leaves that field at the end of
        // the list once the loop finishes.
        mapTables.ignitionIterator = mapTables.ignitionPoints.listIterator();
        while (mapTables.ignitionIterator.hasNext()) {
            Marker point = mapTables.ignitionIterator.next();
            ignitionRows = ignitionRows + "[" + (int) (point.position + 500.0) + "," + (int) point.level / 10 + "],";
        }
        // The trailing comma is cut off with substring. This needs at least one point, because
        // with an empty list substring(0, -1) throws StringIndexOutOfBoundsException.
        settingsProps.setProperty("RPM_MAP", ignitionHead + ignitionRows.substring(0, ignitionRows.length() - 1) + "]\"}");

        String tpsRows = "";
        String tpsHead = "{\"POI\":" + mapTables.tpsPoints.size() + ",\"AR\":\"[";
        mapTables.tpsIterator = mapTables.tpsPoints.listIterator();
        while (mapTables.tpsIterator.hasNext()) {
            ValueBar point = mapTables.tpsIterator.next();
            // TPS and MAP values are stored as 200 − value with the position or offset unchanged.
            // For example, a bar at position 300 with value 80 becomes [300,120].
            tpsRows = tpsRows + "[" + (int) point.position + "," + (int) (200.0 - point.value) + "],";
        }
        settingsProps.setProperty("TPS_MAP", tpsHead + tpsRows.substring(0, tpsRows.length() - 1) + "]\"}");

        String mapRows = "";
        String mapHead = "{\"POI\":" + mapTables.mapPoints.size() + ",\"AR\":\"[";
        mapTables.mapIterator = mapTables.mapPoints.listIterator();
        while (mapTables.mapIterator.hasNext()) {
            ValueSlider point = mapTables.mapIterator.next();
            mapRows = mapRows + "[" + (int) point.offset + "," + (int) (200.0 - point.value) + "],";
        }
        settingsProps.setProperty("MAP_MAP", mapHead + mapRows.substring(0, mapRows.length() - 1) + "]\"}");

        JFileChooser fileChooser = new JFileChooser(settingsDir);
        FileNameExtensionFilter filter = new FileNameExtensionFilter("Tapo device settings", "tds", "tds");
        fileChooser.setFileFilter(filter);
        fileChooser.setDialogTitle(translate("App.FileChooser_saveTittle"));
        int userSelection = fileChooser.showSaveDialog(frame);
        if (userSelection == JFileChooser.APPROVE_OPTION) {
            String filePath = fileChooser.getSelectedFile().toString();
            // .tds is appended only when the path does not already contain it anywhere.
            if (!filePath.contains(".tds")) {
                filePath += ".tds";
            }
            File fileExist = new File(filePath);
            if (fileExist.exists()) {
                // Picking the second button returns without writing. DO_NOTHING_ON_CLOSE ensures a
                // button is the only way out of the dialog.
                Object[] options = {"TAK", "NIE"};
                JOptionPane optionPane = new JOptionPane("Czy chcesz nadpisać istniejący plik?", JOptionPane.WARNING_MESSAGE, JOptionPane.YES_NO_OPTION, null, options);
                JDialog dialog = optionPane.createDialog(this.frame, "Uwaga!");
                dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
                dialog.setVisible(true);
                if (optionPane.getValue().equals("NIE")) {
                    return;
                }
            }
            // A write failure is printed only, and the user sees no message.
            try (FileWriter writer = new FileWriter(filePath)) {
                settingsProps.store(writer, "These are properties");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Overrides the standard Swing texts for file-chooser labels and buttons and for the
     * option-pane OK button. These defaults are read when a component is created, so only choosers
     * and panes built after this call show the new language.
     */
    private void applyDialogTexts() {
        UIManager.put("FileChooser.openDialogTitleText", translate("App.FileChooser_openDialogTitleText"));
        UIManager.put("FileChooser.openButtonText", translate("App.FileChooser_openButtonText"));
        UIManager.put("FileChooser.cancelButtonText", translate("App.FileChooser_cancelButtonText"));
        UIManager.put("FileChooser.saveButtonText", translate("App.FileChooser_saveButtonText"));
        UIManager.put("FileChooser.saveInLabelText", translate("App.FileChooser_saveInLabelText"));
        UIManager.put("FileChooser.lookInLabelText", translate("App.FileChooser_lookInLabelText"));
        UIManager.put("FileChooser.fileNameLabelText", translate("App.FileChooser_fileNameLabelText"));
        UIManager.put("FileChooser.filesOfTypeLabelText", translate("App.FileChooser_filesOfTypeLabelText"));
        UIManager.put("OptionPane.okButtonText", translate("App.MessageDialog_OkButt"));
    }

    
    
    /**
     * Looks up key in the current bundle and reinterprets the result: the string's ISO-8859-1
     * bytes are decoded again as UTF-8. This turns text whose UTF-8 bytes were read as one
     * character per byte back into the intended characters. A missing key throws
     * MissingResourceException from getString. The catch returns the raw value only if one of the
     * two charset names were unsupported.
     */
    public final String translate(String key) {
        String encd = null;
        String value = messages.getString(key);
        try {
            encd = new String(value.getBytes("ISO-8859-1"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
        return encd;
    }
}
