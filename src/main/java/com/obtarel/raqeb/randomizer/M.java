/*
 * Holds two public static strings, not final, so any code may reassign them.
 */
package com.obtarel.raqeb.randomizer;

public class M {
    public static String M = "DRHxWmq1";
    public static String M1 = "xWUeqFb";
}
