/*
 * Holds two public static strings, not final, so any code may reassign them.
 */
package com.obtarel.raqeb.randomizer;

public class L {
    public static String L = "cGLHH5Y2";
    public static String L1 = "s8smXl0K";
}
