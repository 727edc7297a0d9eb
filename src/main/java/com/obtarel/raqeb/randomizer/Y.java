/*
 * Holds two public static strings, not final, so any code may reassign them.
 */
package com.obtarel.raqeb.randomizer;

public class Y {
    public static String Y = "UyJhnxmT";
    public static String Y1 = "433BqRlA";
}
