/*
 * Two static strings; Generator.generate reads H.H and generateForPassword reads H.H1.
 */
package com.obtarel.raqeb.randomizer;

public class H {
    public static String H = "e15baf33";
    public static String H1 = "23c3d7c1";
}
