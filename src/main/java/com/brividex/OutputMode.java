package com.brividex;

// Tryb wyjscia raportowany przez urzadzenie (0 = jeszcze nie raportowany)

final class OutputMode {
	static final int OFF = 1;
	static final int ON = 2;
	static final int AUTO = 3;
}
