package com.brividex;

final class ScoreRecords {

    int count;
    long[][] table;

    public ScoreRecords() {
        count = 0;
        table = null;
    }
}
