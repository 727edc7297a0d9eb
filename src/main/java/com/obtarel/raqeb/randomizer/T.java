/*
 * Two static strings; Generator.generate reads T.T and generateForPassword reads T.T1.
 */
package com.obtarel.raqeb.randomizer;

public class T {
    public static String T = "e015079a";
    public static String T1 = "b08751b8";
}
