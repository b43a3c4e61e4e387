/*
 * Holds one cell-sized bar whose position moves in steps of 10 and whose value the adjustment
 * methods keep between 0 and 200.
 */
package com.brividex;

import java.awt.Rectangle;

final class ValueBar extends Rectangle implements Adjustable {
    double position;
    double value;
    static final int cellWidth = Sizes.CELL_WIDTH;
    static final int cellHeight = Sizes.CELL_HEIGHT;

    public ValueBar(double thr, double val) {
        super(0, 0, cellWidth, cellHeight);
        // The cast applies to thr before dividing, so integer division rounds down to a multiple
        // of 10; 1234.7 becomes 1230.
        position = (int) thr/10 * 10;
        value = val;
    }

    public final double centerX() {
        return x + cellWidth / 2;
    }

    @Override
    public final void decrease() {
        if (value > 0) {
            value -= 1;
        }
    }

    @Override
    public final void increase(boolean negativeAllowed) {
        if (value < 200) {
            value += 1;
        }
    }

    @Override
    public final void scrollLeft(double range) {
        // Moves left only while more than 10 above range, so with range 20 a position of 40 stops
        // at 30.
        if (position > range + 10) {
            position -= 10;
        }
    }

    @Override
    public final void scrollRight(double range) {
        if (position < range - 10) {
            position += 10;
        }
    }

    @Override
    public final void decreaseLarge() {
        if (value > 10) {
            value -= 10;
        } else {
            value = 0;
        }
    }

    @Override
    public final void increaseLarge() {
        if (value < 190) {
            value += 10;
        } else {
            value = 200;
        }
    }

    @Override
    public final void setMax() {
        value = 200;
    }

    @Override
    public final void setMin() {
        value = 0;
    }
}
