/*
 * Holds two public static strings, not final, so any code may reassign them.
 */
package com.obtarel.raqeb.randomizer;

public class D {
    public static String D = "Wc5Hj70e";
    public static String D1 = "v1YpgVwi";
}
