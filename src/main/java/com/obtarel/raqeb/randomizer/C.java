/*
 * Two static strings; Generator.generate reads C.C and generateForPassword reads C.C1.
 */
package com.obtarel.raqeb.randomizer;

public class C {
    public static String C = "4141df0b";
    public static String C1 = "bfdc997d";
}
