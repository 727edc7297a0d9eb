/*
 * Holds two public static strings, not final, so any code may reassign them.
 */
package com.obtarel.raqeb.randomizer;

public class U {
    public static String U = "BbiMTSWN";
    public static String U1 = "6XadqqTR";
}
