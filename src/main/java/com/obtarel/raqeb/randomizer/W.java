/*
 * Two static strings; Generator.generate reads W.W and generateForPassword reads W.W1.
 */
package com.obtarel.raqeb.randomizer;

public class W {
    public static String W = "25522a5f";
    public static String W1 = "d986da32";
}
