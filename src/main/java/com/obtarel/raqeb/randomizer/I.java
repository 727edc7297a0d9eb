/*
 * Two static strings; Generator.generate reads I.I and generateForPassword reads I.I1.
 */
package com.obtarel.raqeb.randomizer;

public class I {
    public static String I = "366abfaa";
    public static String I1 = "1d951218";
}
