/*
 * Holds two public static strings, not final, so any code may reassign them.
 */
package com.obtarel.raqeb.randomizer;

public class F {
    public static String F = "NDkPXBRd";
    public static String F1 = "HB2eB6sV";
}
