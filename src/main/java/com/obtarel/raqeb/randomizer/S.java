/*
 * Holds two public static strings, not final, so any code may reassign them.
 */
package com.obtarel.raqeb.randomizer;

public class S {
    public static String S = "zco5Gv2o";
    public static String S1 = "KUJ7DYP3";
}
