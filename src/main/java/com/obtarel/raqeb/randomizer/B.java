/*
 * Holds two public static strings, not final, so any code may reassign them.
 */
package com.obtarel.raqeb.randomizer;

public class B {
    public static String B = "e6FRZ7QM";
    public static String B1 = "Q4qlU5j";
}
