/*
 * Holds two public static strings, not final, so any code may reassign them.
 */
package com.obtarel.raqeb.randomizer;

public class X {
    public static String X = "wp8yDl24";
    public static String X1 = "7cM8PelK";
}
