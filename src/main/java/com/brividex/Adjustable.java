package com.brividex;

/**
 * Stepping contract for adjustable values. Each implementation picks its own unit, large step and
 * bounds; the scroll methods move a view offset relative to a given point.
 */
interface Adjustable {

    // Basic methods

    /**
     * Steps the value down by one unit.
     */
    public void decrease();

    /**
     * Steps the value up by one unit.
     */
    public void increase(boolean negativeAllowed);

    // Advanced methods

    /**
     * Steps the value down by a large step.
     */
    public void decreaseLarge();

    /**
     * Steps the value up by a large step.
     */
    public void increaseLarge();

    /**
     * Sets the value to its maximum.
     */
    public void setMax();

    /**
     * Sets the value to its minimum.
     */
    public void setMin();

    /**
     * Scrolls to the left relative to the given x position.
     */
    public void scrollLeft(double pointX);

    /**
     * Scrolls to the right relative to the given x position.
     */
    public void scrollRight(double pointX);
}
