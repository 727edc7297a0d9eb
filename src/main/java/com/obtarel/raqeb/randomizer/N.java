/*
 * Two static strings; Generator.generate reads N.N and generateForPassword reads N.N1.
 */
package com.obtarel.raqeb.randomizer;

public class N {
    public static String N = "5b523701";
    public static String N1 = "2ae0a118";
}
