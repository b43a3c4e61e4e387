/*
 * Pairs a count with a long table; both start empty and unallocated.
 */
package com.brividex;

final class PointTable {

    int count;
    long[][] table;

    public PointTable() {
        count = 0;
        table = null;
    }
}
