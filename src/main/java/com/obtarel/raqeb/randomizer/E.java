/*
 * Holds two public static strings, not final, so any code may reassign them.
 */
package com.obtarel.raqeb.randomizer;

public class E {
    public static String E = "p0S8N0Aa";
    public static String E1 = "A0aCVlbq";
}
