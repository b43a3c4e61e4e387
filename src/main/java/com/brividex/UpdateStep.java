package com.brividex;

// Kroki aktualizacji firmware (FirmwareUpdater)

enum UpdateStep {
	IDLE, GO_BOOTLOADER, WAIT, ERASE, WAIT_ACK, WRITE, WRITE_RETRY, VERIFY, SUCCESS, FAIL
}
