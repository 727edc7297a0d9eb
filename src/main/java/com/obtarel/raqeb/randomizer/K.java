/*
 * Holds two public static strings, not final, so any code may reassign them.
 */
package com.obtarel.raqeb.randomizer;

public class K {
    public static String K = "S8wa2m3c";
    public static String K1 = "G7qvoYP";
}
