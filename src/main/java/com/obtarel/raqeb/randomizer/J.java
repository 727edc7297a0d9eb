/*
 * Holds two public static strings, not final, so any code may reassign them.
 */
package com.obtarel.raqeb.randomizer;

public class J {
    public static String J = "BjY3lXEc";
    public static String J1 = "fJdrGrzh";
}
