/*
 * Holds two public static strings, not final, so any code may reassign them.
 */
package com.obtarel.raqeb.randomizer;

public class P {
    public static String P = "ebbwvf9S";
    public static String P1 = "zEW7YItp";
}
