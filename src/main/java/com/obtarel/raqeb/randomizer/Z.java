/*
 * Holds two public static strings, not final, so any code may reassign them.
 */
package com.obtarel.raqeb.randomizer;

public class Z {
    public static String Z = "BPu6guQF";
    public static String Z1 = "zYvrRxaB";
}
