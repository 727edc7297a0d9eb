/*
 * Holds two public static strings, not final, so any code may reassign them.
 */
package com.obtarel.raqeb.randomizer;

public class Q {
    public static String Q = "snpQUow4";
    public static String Q1 = "uuxX5UsV";
}
