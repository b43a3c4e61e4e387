package com.brividex;

/*
	Class:		DeviceState
	Objective:	stan urzadzenia raportowany przez urzadzenie (wartosci biezace, wersje, numer seryjny)
 */

final class DeviceState
{
	// wartosci biezace
	boolean engineStopped;
	int rpm;
	int errorCode;
	float advanceAngle;
	float requiredAngle;
	boolean useMap;
	boolean repeaterOn;
	int lostSyncCount;
	int noiseCount;
	int tpsPercent;
	int mapPressure;
	float batteryVoltage;
	boolean gasOn;
	int outputMode;		// OutputMode, 0 = jeszcze nie raportowany
	int moveSelect;

	// identyfikacja urzadzenia
	int swVersion;
	/**
	 * swVersion and swBuild are derived from firmVersion in onInfo, so FW 2050 gives version 2 and
	 * build 50.
	 */
	int swBuild;
	float hwVersion;
	int hwBuild;
	int serialNumber;
	int eepromVersion;
	int firmVersion;
	int bootloaderVersion;
	char deviceType;
}
