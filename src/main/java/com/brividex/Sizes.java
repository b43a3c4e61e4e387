/*
 * Holds shared cell width and height values, both set to 18.
 */
package com.brividex;

final class Sizes
{
	static int CELL_WIDTH = 18;
	static int CELL_HEIGHT = 18;
}
