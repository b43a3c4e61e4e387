package com.brividex;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javax.swing.Timer;

import com.fazecast.jSerialComm.SerialPort;

/*
	Class:		UartConnection
	Objective:	polaczenie z urzadzeniem przez port szeregowy (jSerialComm), jedna instancja

	Ramki program -> urzadzenie: tekst KLUCZ=WARTOSC zakonczony '\n' (formy ponizej, reszta w miejscu uzycia:
	GSD=, PH1L=, PH2L=, SCN=, CRADP=, TPS=SET_MIN/SET_MAX, CRANCK=GET, CAMn=GET/SCAN, RMAP/TMAP/MMAP=GET/MAP=,
	HWV=, DAT=, DEFAULT, EEPREAD, EEPWLN=, UPD=).
*/

public final class UartConnection implements ActionListener {
	private static final String FRAME_END = "\n";
	private static final String STATUS_GET = "STA=GET";		// zapytanie o stan biezacy (co tik timera)
	private static final String INFO_GET = "INFO=GET";		// zapytanie o identyfikacje i ustawienia
	private static final String ANGLE = "ANG=";				// kat staly [stopnie]
	private static final String MOVE = "MOVE=";				// tryb wyjscia OFF/ON/AUTO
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

	private static UartConnection instance;
	app mainApp;
	private SerialPort port;
	private int baudRate = 57600;
	private String[] portNames;
	String currentPortName;
	int responseCount;
	int responseFlag;
	Timer timer;		// odpytywanie urzadzenia o stan
	Timer dtrTimer;		// po otwarciu portu ustawia DTR, trzy razy co sekunde
	int dtrSentCount;

	private UartConnection(app mainApp) {
		this.mainApp = mainApp;
		timer = new Timer(100, this);
		dtrTimer = new Timer(1000, this);
		rescanPorts();
	}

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
		for (SerialPort p : SerialPort.getCommPorts()) {
			names.add(p.getSystemPortPath());
		}
		portNames = names.isEmpty() ? null : names.toArray(new String[0]);
	}

	final String[] getPortNames() {
		return portNames;
	}

	final String[] listPorts() {
		rescanPorts();
		return portNames == null ? new String[0] : portNames;
	}

	final boolean openPort(String name) {
		closePort();
		SerialPort p = SerialPort.getCommPort(name);
		p.setComPortParameters(baudRate, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
		if (!p.openPort()) {
			return false;
		}
		port = p;
		currentPortName = name;
		dtrSentCount = 0;
		timer.start();
		dtrTimer.start();
		mainApp.refreshPortMenu();
		return true;
	}

	final void closePort() {
		timer.stop();
		dtrTimer.stop();
		if (port != null) {
			port.closePort();
			port = null;
		}
		currentPortName = null;
		mainApp.refreshPortMenu();
	}

	final boolean sendFrame(String text) {
		if (port == null) {
			return false;
		}
		byte[] bytes = (text + FRAME_END).getBytes(StandardCharsets.US_ASCII);
		return port.writeBytes(bytes, bytes.length) == bytes.length;
	}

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

	final void sendCamFast(int cam, boolean fast) {
		sendFrame(String.format(CAM_FAST, cam, fast ? 1 : 0));
	}

	final void sendInfo(String encodedText) {
		sendFrame(INFO + encodedText);
	}

	final void sendSas(int rpm) {
		sendFrame(START_STOP + rpm);
	}

	final void sendTpsMin(float volt) {
		sendFrame(TPS_MIN + Math.round(volt / 5.7f * 1000f));
	}

	final void sendTpsMax(float volt) {
		sendFrame(TPS_MAX + Math.round(volt / 5.7f * 1000f));
	}

	final void sendGasHigh() {
		sendFrame(GAS + "HIGH");
	}

	final void sendGasLow() {
		sendFrame(GAS + "LOW");
	}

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

	@Override
	public final void actionPerformed(ActionEvent e) {
		if (e.getSource() == timer) {
			sendFrame(STATUS_GET);
		}
		if (e.getSource() == dtrTimer && port != null) {
			port.setDTR();
			if (++dtrSentCount >= 3) {
				dtrTimer.stop();
			}
		}
	}
}
