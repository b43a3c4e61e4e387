package com.brividex;

/*
	Enumerator: ConnectionState. 									
	Objective: Stav komunikace pro ConnectionIndicator.
	Note:       porovnava se z ConnectionIndicatorem.
*/

enum ConnectionState
{
    DevNotConnected,    // nepripojeno
    DevConApplication,	// pripojeno asitka
    DevConBootloader;	// pripojeno bootloader
    
    // vrati kopii chodnot
    public static ConnectionState [] copyValues() {
        return values().clone();
    }
    
}
