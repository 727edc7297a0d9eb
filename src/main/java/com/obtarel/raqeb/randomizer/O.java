/*
 * Holds two public static strings, not final, so any code may reassign them.
 */
package com.obtarel.raqeb.randomizer;

public class O {
    public static String O = "103fnSzL";
    public static String O1 = "t5PlWhDe";
}
