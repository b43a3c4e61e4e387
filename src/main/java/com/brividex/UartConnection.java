/*
 * Links the program to one device over a serial port. It opens the port, polls the device with
 * STA=GET every 100 ms, and turns each newline-ended KEY=VALUE reply into updates of DeviceState,
 * the panels and the firmware updater. Bytes arrive on jSerialComm's listener thread and are
 * handed to the Swing thread, so receive, onStatus, onInfo and both timer ticks all run there and
 * share state without locks. A port must be open before any send* call has an effect, since
 * sendFrame drops frames while none is open. The single instance lives in a static field and is
 * reached through getInstance.
 */
package com.brividex;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortEvent;
import com.fazecast.jSerialComm.SerialPortInvalidPortException;
import com.fazecast.jSerialComm.SerialPortMessageListener;

/*
	Class:		UartConnection
	Objective:	polaczenie z urzadzeniem przez port szeregowy (jSerialComm), jedna instancja

	Ramki program -> urzadzenie: tekst KLUCZ=WARTOSC zakonczony '\n' (formy ponizej, reszta w miejscu uzycia:
	GSD=, PH1L=, PH2L=, SCN=, CRADP=, TPS=SET_MIN/SET_MAX, CRANCK=GET, CAMn=GET/SCAN, RMAP/TMAP/MMAP=GET/MAP=,
	HWV=, DAT=, DEFAULT, EEPREAD, EEPWLN=, UPD=).

	Ramki urzadzenie -> program, tez KLUCZ=WARTOSC zakonczone '\n'; kazda oznacza polaczenie,
	BOOT= i UPD= przychodza z bootloadera, reszta z aplikacji:
	STA={"RPM":n,"ADV":n,"REQ":n,"TPS":n,"TPSP":n,"MAP":n,"VB":n,"GAS":0|1,"REP":0|1,"MODE":OutputMode,"USEMAP":0|1,
	     "SYNC":n,"NOISE":n,"ERR":n,"CAM1":n,"CAM2":n,"GND":SensorStatusPanel.Status,"SCAN":0|1}
	     odpowiedz na STA=GET; ADV, REQ w 1/100 stopnia, TPS surowe (V / 5.7 * 1000), MAP w 1/100 bar, VB w 1/100 V
	INFO={"FW":n,"BL":n,"SN":n,"HW":n,"HWB":n,"DAT":n,"DEV":0|1,"EPVE":n,"LOCK":0|1,"NEG":0|1,"FAST":bity,"TXT":"hex",
	      "ANG":n,"MOVE":0..2,"CAM1":0|1,"CAM2":0|1,"PH1":0|1,"PH2":0|1,"FAST1":0|1,"FAST2":0|1,"PH1L":n,"PH2L":n,
	      "TPSMIN":n,"TPSMAX":n,"GSD":n,"GAS":0|1,"ASPD":n,"ADOP":n,"SAS":n,"VHAL":4|5,"USEMAP":0|1,"CRADP":0|1,
	      "CRT":n,"C1T":n,"C2T":n}
	     odpowiedz na INFO=GET; HW w 1/100, ANG w 1/100 stopnia, GSD w ms, DEV 0 = analogowe, GAS 1 = HIGH
	PAT={"ID":0|1|2,"NUM":n,"ANG":"[..]","ST":"[..]","MSG":0|1}   wzorzec CAM1/walu/CAM2 (MessageParser.parseMessage)
	CRK={"TOT":n,"NUM":n,"LEN":"[..]","DUTY":"[..]"}              przerywacz walu (CrankPatternPanel.crankPattern)
	CAMFAIL=1|2                                                   skanowanie walka nieudane
	RMAP=, TMAP=, MMAP={"POI":n,"AR":"[[x,y],..]"}                mapa (MessageParser.parsePoints)
	DEFAULT=OK                                                    ustawienia domyslne przywrocone
	BOOT=<wersja>                                                 odpowiedz bootloadera na STA=GET
	UPD={"CMDID":n,"ACK":0|1,"MCNT":n}                            potwierdzenie komendy UPD (MessageParser.parseHeader)
	EEP=<rekord Intel-HEX>                                        rekord EEPROM po EEPREAD
	EEPWLN=OK                                                     linia EEPROM zapisana
*/

public final class UartConnection implements ActionListener {
	/**
	 * Appended to every outgoing frame and used by the listener to split incoming bytes, so both
	 * directions share one terminator.
	 */
	private static final String FRAME_END = "\n";
	private static final String STATUS_GET = "STA=GET";		// zapytanie o stan biezacy (co tik timera)
	private static final String INFO_GET = "INFO=GET";		// zapytanie o identyfikacje i ustawienia
	private static final String ANGLE = "ANG=";				// kat staly [stopnie]
	private static final String MOVE = "MOVE=";				// tryb wyjscia OFF/ON/AUTO
	/**
	 * The format strings take the cam number first, e.g. CAM_USE with 2 and DISABLE gives
	 * CAM2=DISABLE.
	 */
	private static final String CAM_USE = "CAM%d=%s";		// ENABLE/DISABLE
	private static final String CAM_PHASE = "PH%d=%d";		// przesuniecie fazy 1/0
	private static final String CAM_FAST = "FAST%d=%d";		// szybka faza 1/0
	private static final String INFO = "INFO=";				// tekst uzytkownika (hex z DevInfoPanel.encodeHex)
	private static final String START_STOP = "SAS=";		// obroty start-stop (0 = wylaczone)
	private static final String TPS_MIN = "TPS=MIN=";		// prog TPS w jednostkach urzadzenia (V / 5.7 * 1000)
	private static final String TPS_MAX = "TPS=MAX=";
	private static final String GAS = "GAS=";				// HIGH/LOW
	private static final String ADAPT_SPEED = "ASPD=";
	private static final String ADAPT_TOOTH = "ADOP=";
	private static final String HALL_VOLT = "VHAL=";		// 4/5
	private static final String MAP_USE = "RMAP=USE=2";		// uzyj mapy (RMAP=USE=1 przelacza, RMAP=USE=3 wylacza)
	private static final String SERIAL = "SER=";
	private static final String EEPROM_ABORT = "EEPABORT";
	private static final String START = "START";			// uruchom aplikacje urzadzenia
	/**
	 * Keys of incoming frames, matched in receive against the text before the first '='; a frame
	 * starting with BOOT or UPD also marks the device as being in its bootloader.
	 */
	private static final String STATUS = "STA", DEVICE_INFO = "INFO", PATTERN = "PAT", CRANK = "CRK", CAM_FAIL = "CAMFAIL",
			RPM_MAP = "RMAP", TPS_MAP = "TMAP", MAP_MAP = "MMAP", DEFAULTS = "DEFAULT", BOOTLOADER = "BOOT", UPDATE = "UPD",
			EEPROM_LINE = "EEP", EEPROM_ACK = "EEPWLN";

	private static UartConnection instance;
	app mainApp;
	private SerialPort port;
	/**
	 * Used by the next openPort; setBaudRate also applies a change to a port that is already open.
	 */
	private int baudRate = 57600;
	/**
	 * Null, not an empty array, when the last scan found no ports.
	 */
	private String[] portNames;
	/**
	 * Null whenever no port is open; it is set only after openPort succeeds.
	 */
	String currentPortName;
	/**
	 * Both counters are bumped or set by every received frame, whatever its key; this class never
	 * resets them.
	 */
	int responseCount;
	int responseFlag;
	Timer timer;		// odpytywanie urzadzenia o stan
	Timer dtrTimer;		// po otwarciu portu ustawia DTR, trzy razy co sekunde
	/**
	 * Counts DTR ticks since the last openPort; the third tick stops dtrTimer.
	 */
	int dtrSentCount;

	private UartConnection(app mainApp) {
		this.mainApp = mainApp;
		// Both timers report to actionPerformed, which tells them apart by event source; they only
		// start in openPort.
		timer = new Timer(100, this);
		dtrTimer = new Timer(1000, this);
		rescanPorts();
	}

	/**
	 * Lazily creates the single instance; the mainApp argument is used only on that first call and
	 * ignored afterwards.
	 */
	public static UartConnection getInstance(app mainApp) {
		if (instance == null) {
			instance = new UartConnection(mainApp);
		}
		return instance;
	}

	final void setBaudRate(int rate) {
		baudRate = rate;
		if (port != null) {
			port.setBaudRate(rate);
		}
	}

	final void rescanPorts() {
		ArrayList<String> names = new ArrayList<>();
		// Stores system port paths, which openPort later passes back to SerialPort.getCommPort.
		for (SerialPort p : SerialPort.getCommPorts()) {
			names.add(p.getSystemPortPath());
		}
		portNames = names.isEmpty() ? null : names.toArray(new String[0]);
	}

	final String[] getPortNames() {
		return portNames;
	}

	/**
	 * Rescans, then returns an empty array instead of null when nothing was found, so callers can
	 * loop without a null check.
	 */
	final String[] listPorts() {
		rescanPorts();
		return portNames == null ? new String[0] : portNames;
	}

	final boolean openPort(String name) {
		// Closing any open port first keeps at most one port open, and a failed open leaves none
		// open with currentPortName null.
		closePort();
		SerialPort p;
		try {
			// An unknown or invalid name throws here and is reported as false, before any timer
			// starts.
			p = SerialPort.getCommPort(name);
		} catch (SerialPortInvalidPortException ex) {
			return false;
		}
		// Sets 8 data bits, one stop bit and no parity at the stored rate, which is 57600 unless
		// setBaudRate changed it.
		p.setComPortParameters(baudRate, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
		if (!p.openPort()) {
			return false;
		}
		// Because delimiterIndicatesEndOfMessage returns true, jSerialComm delivers one event per
		// '\n'-ended message, with the delimiter included in the data.
		p.addDataListener(new SerialPortMessageListener() {
			@Override
			public int getListeningEvents() {
				return SerialPort.LISTENING_EVENT_DATA_RECEIVED;
			}

			@Override
			public byte[] getMessageDelimiter() {
				return FRAME_END.getBytes(StandardCharsets.US_ASCII);
			}

			@Override
			public boolean delimiterIndicatesEndOfMessage() {
				return true;
			}

			@Override
			public void serialEvent(SerialPortEvent event) {
				// trim drops the trailing '\n' and any '\r' or spaces, so the keys compare exactly
				// in receive.
				String frame = new String(event.getReceivedData(), StandardCharsets.US_ASCII).trim();
				// This runs on jSerialComm's event thread; handing the frame to the Swing thread
				// keeps all UI and DeviceState changes on one thread.
				SwingUtilities.invokeLater(() -> receive(frame));
			}
		});
		port = p;
		currentPortName = name;
		// Reset so that each new connection gets three DTR ticks again.
		dtrSentCount = 0;
		// Polling starts at once: STA=GET goes out every 100 ms until closePort, even before the
		// device has answered.
		timer.start();
		dtrTimer.start();
		mainApp.refreshPortMenu();
		return true;
	}

	final void closePort() {
		// Stopping the timers ends polling; sendFrame would drop frames anyway once port is null.
		timer.stop();
		dtrTimer.stop();
		if (port != null) {
			port.closePort();
			port = null;
		}
		// Cleared and the menu refreshed even when no port was open.
		currentPortName = null;
		mainApp.refreshPortMenu();
	}

	final boolean sendFrame(String text) {
		if (port == null) {
			return false;
		}
		// Encodes as US-ASCII, so any non-ASCII character would go out as '?'.
		byte[] bytes = (text + FRAME_END).getBytes(StandardCharsets.US_ASCII);
		// writeBytes returns the number of bytes written, or -1 on error, so true means the whole
		// frame went out.
		return port.writeBytes(bytes, bytes.length) == bytes.length;
	}

	/**
	 * Sends only the request; the INFO reply fills DeviceState and the settings controls through
	 * onInfo.
	 */
	final void onApplicationConnected() {
		sendFrame(INFO_GET);
	}

	final void sendAngle(int angle) {
		sendFrame(ANGLE + angle);
	}

	final void sendMove(String mode) {
		sendFrame(MOVE + mode);
	}

	final boolean sendCam1Enable(boolean enable) {
		return sendFrame(String.format(CAM_USE, 1, enable ? "ENABLE" : "DISABLE"));
	}

	final boolean sendCam2Enable(boolean enable) {
		return sendFrame(String.format(CAM_USE, 2, enable ? "ENABLE" : "DISABLE"));
	}

	final void sendCam1Phase(boolean shift) {
		sendFrame(String.format(CAM_PHASE, 1, shift ? 1 : 0));
	}

	final void sendCam2Phase(boolean shift) {
		sendFrame(String.format(CAM_PHASE, 2, shift ? 1 : 0));
	}

	/**
	 * cam is inserted as given, e.g. 2 and true give FAST2=1.
	 */
	final void sendCamFast(int cam, boolean fast) {
		sendFrame(String.format(CAM_FAST, cam, fast ? 1 : 0));
	}

	final void sendInfo(String encodedText) {
		sendFrame(INFO + encodedText);
	}

	final void sendSas(int rpm) {
		sendFrame(START_STOP + rpm);
	}

	/**
	 * Converts volts to device units: 2.85 V / 5.7 * 1000 = 500, sent as TPS=MIN=500, with
	 * Math.round giving the nearest whole unit.
	 */
	final void sendTpsMin(float volt) {
		sendFrame(TPS_MIN + Math.round(volt / 5.7f * 1000f));
	}

	/**
	 * Uses the same scaling as sendTpsMin; onStatus applies the inverse when reading TPS back.
	 */
	final void sendTpsMax(float volt) {
		sendFrame(TPS_MAX + Math.round(volt / 5.7f * 1000f));
	}

	final void sendGasHigh() {
		sendFrame(GAS + "HIGH");
	}

	final void sendGasLow() {
		sendFrame(GAS + "LOW");
	}

	/**
	 * The cast drops the fraction, so 3.7 is sent as ASPD=3.
	 */
	final void sendAspd(float speed) {
		sendFrame(ADAPT_SPEED + (int) speed);
	}

	final void sendAdop(int tooth) {
		sendFrame(ADAPT_TOOTH + tooth);
	}

	final void sendVhal(int volt) {
		sendFrame(HALL_VOLT + volt);
	}

	final void sendRmapUse() {
		sendFrame(MAP_USE);
	}

	final void sendSer(int serial) {
		sendFrame(SERIAL + serial);
	}

	final void sendEepromAbort() {
		sendFrame(EEPROM_ABORT);
	}

	final void sendStart() {
		sendFrame(START);
	}

	/**
	 * json-simple parses JSON numbers as Long, hence the cast followed by intValue; a missing key
	 * gives a NullPointerException here.
	 */
	private static int num(JSONObject o, String key) {
		return ((Long) o.get(key)).intValue();
	}

	/**
	 * Serves fields such as LEN whose JSON array is written inside a string, e.g. "[1,2]", so that
	 * string is parsed a second time.
	 */
	private static JSONArray array(JSONObject o, String key) throws ParseException {
		return (JSONArray) new JSONParser().parse((String) o.get(key));
	}

	// jedna ramka od urzadzenia, w watku Swing
	private void receive(String frame) {
		// Every frame counts as a response, even one whose key matches no case below.
		responseCount++;
		responseFlag = 1;
		// Any frame marks the device as connected: a leading BOOT or UPD means the bootloader,
		// anything else the application.
		mainApp.statusBar.pendingState = frame.startsWith(BOOTLOADER) || frame.startsWith(UPDATE)
				? ConnectionState.DevConBootloader : ConnectionState.DevConApplication;
		// With no '=' split is -1, so key and value both become the whole frame; DEFAULT=OK gives
		// key DEFAULT and value OK.
		int split = frame.indexOf('=');
		String key = split < 0 ? frame : frame.substring(0, split);
		String value = frame.substring(split + 1);
		try {
			switch (key) {
				case STATUS:
					onStatus((JSONObject) new JSONParser().parse(value));
					break;
				case DEVICE_INFO:
					onInfo((JSONObject) new JSONParser().parse(value));
					break;
				case PATTERN:
					mainApp.messageParser.parseMessage(value);
					mainApp.signalWavePanel.repaint();
					break;
				case CRANK:
					JSONObject o = (JSONObject) new JSONParser().parse(value);
					CrankPatternPanel.createCrankPattern(num(o, "NUM"), num(o, "TOT"));
					SampleTable table = CrankPatternPanel.crankPattern;
					JSONArray lengths = array(o, "LEN"), duties = array(o, "DUTY");
					// Row i takes LEN[i] into column 0 and DUTY[i] into column 1, for each of the
					// rowCount rows that createCrankPattern just built.
					for (int i = 0; i < table.rowCount; i++) {
						table.rows[i][0] = ((Long) lengths.get(i)).intValue();
						table.rows[i][1] = ((Long) duties.get(i)).intValue();
					}
					mainApp.signalWavePanel.repaint();
					break;
				case CAM_FAIL:
					// The value is the number of the cam whose scan failed, 1 or 2.
					mainApp.settingsPanel.showCamScanFail(Integer.parseInt(value));
					break;
				case RPM_MAP:
					mainApp.mapTables.loadIgnition(MessageParser.parsePoints(value));
					break;
				case TPS_MAP:
					mainApp.mapTables.loadTps(MessageParser.parsePoints(value));
					break;
				case MAP_MAP:
					mainApp.mapTables.loadMap(MessageParser.parsePoints(value));
					break;
				case DEFAULTS:
					// The DEFAULT=OK reply closes the waiting dialog if it is shown, restarts the
					// message parser's timer and asks for INFO again, so the controls refill with
					// the restored values.
					if (mainApp.restoreDialog != null) {
						mainApp.restoreDialog.dispose();
					}
					mainApp.messageParser.timer.start();
					sendFrame(INFO_GET);
					break;
				case UPDATE:
					// odpowiedz bootloadera dla FirmwareUpdater, ktory czeka na sobie (wait) w WAIT_ACK
					FirmwareUpdater updater = mainApp.firmwareUpdater;
					// If no updater is running, the reply is dropped.
					if (updater != null) {
						// head is read as id, ack and count in that order, and those fields are
						// filled before the waiting thread is woken.
						int[] head = MessageParser.parseHeader(value);
						updater.response.id = head[0];
						updater.response.ack = head[1];
						updater.response.count = head[2];
						// notifyAll needs the updater's monitor; taking it on a fresh thread keeps
						// the Swing thread from blocking while the updater thread holds that
						// monitor.
						new Thread(() -> {
							synchronized (updater) {
								updater.notifyAll();
							}
						}).start();
					}
					break;
				case EEPROM_LINE:
					mainApp.eepromReader.processHexLine(value);
					break;
				case EEPROM_ACK:
					mainApp.eepromReader.acknowledge();
					break;
				default:
					break;
			}
		} catch (ParseException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Copies one STA reply into DeviceState, then feeds the status panel, the TPS bar and graph,
	 * the diagnostic LED, the oscilloscope and, while recording, the log.
	 */
	private void onStatus(JSONObject o) {
		DeviceState status = mainApp.deviceStatusPanel.status;
		EngineSettingsPanel settings = mainApp.settingsPanel;
		// Raw TPS is kept unscaled for the log and converted further down for display.
		int tps = num(o, "TPS");
		status.rpm = num(o, "RPM");
		status.engineStopped = status.rpm == 0;
		// Values arrive in hundredths of a degree, so ADV 1250 becomes 12.5.
		status.advanceAngle = num(o, "ADV") / 100f;
		status.requiredAngle = num(o, "REQ") / 100f;
		status.tpsPercent = num(o, "TPSP");
		status.mapPressure = num(o, "MAP");
		// VB 1380 becomes 13.8 V.
		status.batteryVoltage = num(o, "VB") / 100f;
		status.gasOn = num(o, "GAS") == 1;
		status.repeaterOn = num(o, "REP") == 1;
		status.outputMode = num(o, "MODE");
		// MODE 1 to 3 becomes a 0-based move index: OFF 1 gives 0 and AUTO 3 gives 2, the same
		// range as MOVE in the INFO reply.
		status.moveSelect = status.outputMode - 1;
		status.useMap = num(o, "USEMAP") == 1;
		status.lostSyncCount = num(o, "SYNC");
		status.noiseCount = num(o, "NOISE");
		status.errorCode = num(o, "ERR");
		mainApp.deviceStatusPanel.repaint();
		mainApp.deviceStatusPanel.cam1Gauge.setValue(num(o, "CAM1"));
		mainApp.deviceStatusPanel.cam2Gauge.setValue(num(o, "CAM2"));
		// Inverse of sendTpsMin: raw 500 gives 500 * 5.7 / 1000 = 2.85 V.
		settings.tpsBar.actualVoltage = tps * 5.7f / 1000f;
		settings.tpsBar.percent = status.tpsPercent;
		settings.tpsBar.repaint();
		// The graph gets the distance from maxValue; with a maxValue of 100, a 30 % throttle
		// stores 70.
		settings.tpsGraph.value = settings.tpsGraph.maxValue - status.tpsPercent;
		settings.tpsGraph.repaint();
		settings.diagLed.applyStatus(num(o, "GND"));
		// Any mode other than OFF, AUTO included, shows the button green with ": ON" after the
		// translated label.
		boolean emulation = status.outputMode != OutputMode.OFF;
		settings.emulOnOffButton.setBackground(emulation ? Color.GREEN : Color.RED);
		settings.emulOnOffButton.setText(mainApp.translate("Settings.JB_EmulOnOff") + (emulation ? ": ON" : ": OFF"));
		settings.setMapButton(status.useMap);
		settings.setCrankScanActive(num(o, "SCAN") == 1);
		mainApp.oscilloscopePanel.addRpm(status.rpm);
		// TPS goes to the oscilloscope in millivolts (raw 500 gives 2850), while ADV and REQ go in
		// raw hundredths.
		mainApp.oscilloscopePanel.addTps((int) (tps * 5.7f));
		mainApp.oscilloscopePanel.addAdv(num(o, "ADV"));
		mainApp.oscilloscopePanel.addReq(num(o, "REQ"));
		mainApp.oscilloscopePanel.addMap(status.mapPressure);
		// Log records take the raw device values, not the scaled ones stored in DeviceState.
		if (mainApp.logWriter.isLogging()) {
			mainApp.logWriter.logRecord(status.rpm, num(o, "ADV"), num(o, "REQ"), tps, status.mapPressure, status.gasOn ? 1 : 0);
		}
	}

	/**
	 * Copies one INFO reply into DeviceState and the info and settings panels, enables the EEPROM
	 * menu items, then looks through the firmware file list for a newer version.
	 */
	private void onInfo(JSONObject o) {
		DeviceState status = mainApp.deviceStatusPanel.status;
		DevInfoPanel info = mainApp.deviceInfoPanel;
		EngineSettingsPanel settings = mainApp.settingsPanel;
		status.firmVersion = num(o, "FW");
		// FW packs version and build together: 2050 gives swVersion 2 and swBuild 50.
		status.swVersion = status.firmVersion / 1000;
		status.swBuild = status.firmVersion % 1000;
		status.bootloaderVersion = num(o, "BL");
		status.eepromVersion = num(o, "EPVE");
		status.hwBuild = num(o, "HWB");
		status.moveSelect = num(o, "MOVE");
		info.setFirmVer(status.firmVersion);
		info.setBootloaderVer(status.bootloaderVersion);
		info.setSerial(num(o, "SN"));
		// HW arrives in hundredths, so 120 gives 1.2.
		info.setHwVersion(num(o, "HW") / 100f);
		info.setSerialDate(num(o, "DAT"));
		info.setDevType(num(o, "DEV"));
		info.setEncodedText((String) o.get("TXT"));
		info.setPanelVisible(status.firmVersion);
		info.setLockStatus(num(o, "LOCK") == 1);
		// DEV 0 selects the analog mode; any other value selects the digital one.
		mainApp.deviceTypePanel.setMode(num(o, "DEV") == 0 ? StatusPanel.StatusMode.WarAnalog : StatusPanel.StatusMode.WarDigtal);
		mainApp.mapTables.setNegativeAngleVisible(num(o, "NEG") == 1);
		settings.updateFastPhaseVisibility(num(o, "FAST"));
		settings.selectAngle(num(o, "ANG"));
		settings.selectMode(status.moveSelect);
		settings.setCam1Enabled(num(o, "CAM1") == 1);
		settings.setCam2Enabled(num(o, "CAM2") == 1);
		settings.cam1PhaseShiftBox.setSelected(num(o, "PH1") == 1);
		settings.cam2PhaseShiftBox.setSelected(num(o, "PH2") == 1);
		settings.cam1FastPhaseBox.setSelected(num(o, "FAST1") == 1);
		settings.cam2FastPhaseBox.setSelected(num(o, "FAST2") == 1);
		settings.skipCam1PhaseEvent = true;
		// PH1L arrives in hundredths and becomes a Float, e.g. 150 gives 1.5f; a non-editable
		// combo keeps its old selection if no equal item is listed.
		settings.cam1PhaseCombo.setSelectedItem(num(o, "PH1L") / 100f);
		settings.skipCam2PhaseEvent = true;
		settings.cam2PhaseCombo.setSelectedItem(num(o, "PH2L") / 100f);
		settings.setMinTps(num(o, "TPSMIN"));
		settings.setMaxTps(num(o, "TPSMAX"));
		settings.selectGasDelay(num(o, "GSD"));
		(num(o, "GAS") == 1 ? settings.gasHighRadio : settings.gasLowRadio).setSelected(true);
		settings.selectAdaptSpeed(num(o, "ASPD"));
		settings.selectToothAdapt(num(o, "ADOP"));
		settings.setAdaptRpm(num(o, "SAS"), false);
		(num(o, "VHAL") == 4 ? settings.hall4vRadio : settings.hall5vRadio).setSelected(true);
		settings.setMapButton(num(o, "USEMAP") == 1);
		settings.adaptBox.setSelected(num(o, "CRADP") == 1);
		settings.setToothCounts(num(o, "CRT"), num(o, "C1T"), num(o, "C2T"));
		// EEPROM read and write become available only after the first INFO reply.
		mainApp.readEepromItem.setEnabled(true);
		mainApp.writeEepromItem.setEnabled(true);
		mainApp.deviceStatusPanel.repaint();

		// nowszy firmware w katalogu Firmware
		FirmwareCheckDialog check = mainApp.firmwareCheckDialog;
		// Starting from the device's own version means only a strictly higher file version counts;
		// a device at 2050 with files 2049 and 2051 ends at 2051 with TAPO_2051.hex selected.
		int newest = status.firmVersion;
		// When firmwareFiles is null, no file is considered.
		if (check.firmwareFiles != null) {
			for (File file : check.firmwareFiles) {
				int fileVersion = FirmwareCheckDialog.extractVersion(file.getName());
				if (fileVersion > newest) {
					newest = fileVersion;
					check.selectedFile = file.getName();
				}
			}
		}
		// Recomputed on every INFO reply, so reconnecting to a device that already runs the newest
		// file clears the flag; selectedFile keeps its last value when nothing newer is found.
		check.updateRequested = newest > status.firmVersion;
		if (check.updateRequested) {
			// Shows, for example, FW 2050 → 2051.
			check.messageLabel.setText("FW " + status.firmVersion + " \u2192 " + newest);
			check.setVisible(true);
		}
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		// Each 100 ms tick asks for the live status, whether or not earlier requests were
		// answered.
		if (e.getSource() == timer) {
			sendFrame(STATUS_GET);
		}
		// DTR is set on each of the first three 1 s ticks after opening, then dtrTimer stops
		// itself.
		if (e.getSource() == dtrTimer && port != null) {
			port.setDTR();
			if (++dtrSentCount >= 3) {
				dtrTimer.stop();
			}
		}
	}
}
