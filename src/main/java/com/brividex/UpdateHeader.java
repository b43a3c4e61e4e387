/*
 * Plain holder of three ints, ack, count and id, without logic.
 */
package com.brividex;

final class UpdateHeader {
    int ack;
    int count;
    int id;

}
