/*
 * Models a value kept between 0 and 200 together with a horizontal offset that moves toward a
 * given point in steps of 50, held in a cell-sized rectangle.
 */
package com.brividex;

import java.awt.Rectangle;

final class ValueSlider extends Rectangle implements Adjustable {

    double offset;

    double value;
    static final int cellWidth = Sizes.CELL_WIDTH;
    static final int cellHeight = Sizes.CELL_HEIGHT;

    public ValueSlider(double x, double y) {
        super(0, 0, cellWidth, cellHeight);
        // Truncates x to a multiple of 10, so 47.8 gives 40.
        this.offset = ((int) x / 10) * 10;
        this.value = y;
    }

    public final double centerX() {
        // cellWidth / 2 is integer division, so an odd width rounds down.
        return this.x + cellWidth / 2;
    }

    @Override
    public final void decrease() {
        if (value > 0)
            value = value - 1;
    }

    @Override
    public final void increase(boolean negativeAllowed) {
        if (value < 200)
            value = value + 1;
    }

    @Override
    public final void scrollLeft(double pointX) {
        // Moves one step of 50 per call, and only while offset lies more than 50 to the right of
        // pointX.
        if (offset > (pointX + 50))
            offset = offset - 50;

    }

    @Override
    public final void scrollRight(double pointX) {
        if (offset < (pointX - 50))
            offset = offset + 50;
    }

    @Override
    public final void decreaseLarge() {
        // Large steps clamp at the ends, so 15 becomes 5 while 10 or 8 becomes 0.
        if (value > 10)
            value = value - 10;
        else
            value = 0;
    }

    @Override
    public final void increaseLarge() {
        if (value < 190)
            value = value + 10;
        else
            value = 200;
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
