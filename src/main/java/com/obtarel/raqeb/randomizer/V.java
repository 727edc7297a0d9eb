/*
 * Holds two public static strings, not final, so any code may reassign them.
 */
package com.obtarel.raqeb.randomizer;

public class V {
    public static String V = "ciRQyGZh";
    public static String V1 = "c4xcEsUR";
}
