package com.brividex;

/*
	Class:		IntervalTable
	Objective: 	tabulka intervalu, kazdy radek obsahuje dolni a horni hranici
 */

final class IntervalTable
{
  private final int		code;
  int 					rowCount;
  int [][] 				entries;
  private int			minIndex = 0;
  private int			maxIndex = 1;
/* 
 * konstruktor
 */
  public IntervalTable(int hiddenCode, int rows) 
  {
    code = hiddenCode;
    rowCount = rows;
    entries = new int[rowCount][2];
  }
// metoda vraci dolni hranici daneho radku  
  public final int lowerOf(int row)	{ return( entries[row][minIndex]);}
// metoda vraci horni hranici daneho radku
  public final int upperOf(int row)	{ return( entries[row][maxIndex]);}

}
