package com.brividex;

/*
	Class:		IntervalTable
	Objective: 	tabulka intervalu, kazdy radek obsahuje uhel [1/10 stupne] a stav signalu
 */

final class IntervalTable
{
  private final int		code;
  int 					rowCount;
  int [][] 				entries;
  private int			angleIndex = 0;
  private int			stateIndex = 1;
/* 
 * konstruktor
 */
  public IntervalTable(int code, int rows) 
  {
    this.code = code;
    rowCount = rows;
    // Rows start zero-filled; column 0 holds the angle in tenths of a degree, column 1 the signal
    // state.
    entries = new int[rowCount][2];
  }
// metoda vraci uhel daneho radku  
  public final int angleOf(int row)	{ return( entries[row][angleIndex]);}
// metoda vraci stav daneho radku
  public final int stateOf(int row)	{ return( entries[row][stateIndex]);}

}
