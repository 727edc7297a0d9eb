/*
 * Two static strings; Generator.generate reads A.A and generateForPassword reads A.A1.
 */
package com.obtarel.raqeb.randomizer;

public class A {
    public static String A = "819378bb";
    public static String A1 = "2898fe03";
}
