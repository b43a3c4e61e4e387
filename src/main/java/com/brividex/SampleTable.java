package com.brividex;

//________________________________________________________ Sample table ___________________________________________________
final class SampleTable
{
	/**
	 * Total number of samples
	 */
	int total;

	/**
	 * Number of rows in the sample table
	 */
	int rowCount;

	/**
	 * Total minus the number of rows
	 */
	private int remaining;

	/**
	 * Sample table, two values per row
	 */
	int rows[][];

	// ____________________________________________________________________________________________________________________________________
	/**
	 * Row cursor
	 */
	private int cursor = 0;

	// ____________________________________________________________________________________________________________________________________
	/**
	 * Sample table step
	 */
	private int step = 1;

	// ____________________________________________________________________________________________________________________________________
	/**
	 * Constructor
	 *  @param t : total number of samples
	 * @param r : number of rows in the sample table
	 */
	public SampleTable(int t, int r)
	{
		total = t;
		rowCount = r;
		remaining = total - rowCount;
		rows = new int[rowCount][2];
	}
}
