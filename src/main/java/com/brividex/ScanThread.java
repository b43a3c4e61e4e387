/*
 * Thread whose run prints an end message and then throws; stopScanning clears a static flag shared
 * by every instance.
 */
package com.brividex;

/*
    Class: ScanThread
 */

public final class ScanThread extends Thread
{
    private static boolean scanning = false;
	
	public final void run()
    {
         synchronized(this) {
    }
         System.out.println("Scan thred end.->Out");
         throw null;

}
   public static void stopScanning(){
      scanning = false;
   }
}
