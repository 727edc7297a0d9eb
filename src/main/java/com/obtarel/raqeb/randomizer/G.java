/*
 * Two static strings; Generator.generate reads G.G and generateForPassword reads G.G1.
 */
package com.obtarel.raqeb.randomizer;

public class G {
    public static String G = "fccaff71";
    public static String G1 = "364d24b8";
}
