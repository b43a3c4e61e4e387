package com.brividex;

import java.awt.Rectangle;

//________________________________________ Rectangle marker ______________________________________
final class Marker extends Rectangle implements Adjustable
{
	/**
	 * X-axis coordinate, rounded to hundreds
	 */
	double position;

	/**
	 * Y-axis level, rounded to tens
	 */
	double level;

	/**
	 * Marker width
	 */
	static final int cellWidth = Sizes.CELL_WIDTH;

	/**
	 * Marker height
	 */
	static final int cellHeight = Sizes.CELL_HEIGHT;

	/**
	 * Marker flag, always false
	 */
	private boolean dirty;

	/** Constructor
	 *
	 * @param x : x-axis coordinate, rounded to the nearest hundred
	 * @param y : y-axis level, rounded to the nearest ten
	 */
	public Marker(double x, double y)
	{
		super(0, 0, cellWidth, cellHeight);
		// The cast binds before the division, so this truncates toward zero to a multiple of 100.
		// For x = 1260.7 it gives 1200, and the remainder 60 then rounds it up to 1300. A
		// remainder of exactly 50 stays down, so 1250 gives 1200. For negative x the remainder is
		// never positive, so no rounding up happens.
		position = (int) x / 100 * 100;
		if ((int) x % 100 > 50)
		{
			position += 100.0D;
		}
		// This is the same rounding to tens: y = 37 gives 30 and then 40, while y = 35 stays at
		// 30.
		level = (int) y / 10 * 10;
		if ((int) y % 10 > 5)
		{
			level += 10.0D;
		}
		dirty = false;
	}

	// ____________________________________________________________________________________________________________________________________
	/**
	 * Gets the marker level
	 *
	 * @return marker level
	 */
	public final double getLevel()
	{
		return level;
	}

	// ____________________________________________________________________________________________________________________________________
	/**
	 * Returns the center of the marker
	 *
	 * @return marker center
	 */
	public final double centerX()
	{
		// This reads the Rectangle x, not position. The integer halving drops half a pixel for an
		// odd width.
		return x + cellWidth / 2;
	}

	// ____________________________________________________________________________________________________________________________________
	/**
	 * Adds 10 to the marker level, up to 200
	 */
	@Override
	public final void decrease()
	{
		// This raises the level by 10 despite the method name. The cap is hit exactly when the
		// level stays a multiple of 10, which the constructor ensures.
		if (level < 200.0D)
			level += 10.0D;
	}

	// ____________________________________________________________________________________________________________________________________
	/**
	 * Subtracts 10 from the marker level; the lower limit is -200 when the flag is set, else 0
	 */
	@Override
	public final void increase(boolean negativeAllowed)
	{
		// This lowers the level by 10. The test runs before the step, so the lowest reachable
		// value is the limit itself (0 or -200).
		if (level > (negativeAllowed ? -200 : 0))
		{
			level -= 10.0D;
		}
	}

	// ____________________________________________________________________________________________________________________________________
	/**
	 * Moves the marker to the left in steps of 50
	 */
	@Override
	public final void scrollLeft(double minSample)
	{
		// The move happens only while more than 50 above minSample, so position always stays
		// strictly above it.
		if (position > minSample + 50.0D)
		{
			position -= 50.0D;
		}
	}

	// ____________________________________________________________________________________________________________________________________
	/**
	 * Moves the marker to the right in steps of 50
	 */
	@Override
	public final void scrollRight(double maxSample)
	{
		if (position < maxSample - 50.0D)
		{
			position += 50.0D;
		}
	}

	// ____________________________________________________________________________________________________________________________________
	/**
	 * Adds 20 to the marker level, capped at 200
	 */
	@Override
	public final void increaseLarge()
	{
		// Above 180 the level snaps to 200 instead of stepping, so 190 becomes 200.
		if (level <= 180.0D)
		{
			level += 20.0D;
		}
		else
		{
			level = 200.0D;
		}
	}

	// ____________________________________________________________________________________________________________________________________
	/**
	 * Subtracts 20 from the marker level, not going below 0
	 */
	@Override
	public final void decreaseLarge()
	{
		// Below 20 the level snaps to 0. This includes negative levels reached through
		// increase(true), so -100 becomes 0.
		if (level >= 20.0D)
		{
			level -= 20.0D;
		}
		else
		{
			level = 0.0D;
		}
	}

	// ____________________________________________________________________________________________________________________________________
	/**
	 * Sets the marker level to 200
	 */
	@Override
	public final void setMax()
	{
		level = 200.0D;
	}

	// ____________________________________________________________________________________________________________________________________
	/**
	 * Sets the marker level to 0
	 */
	@Override
	public final void setMin()
	{
		level = 0.0D;
	}
}
