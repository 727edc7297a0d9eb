package com.obtarel.raqeb.randomizer;

public class R {
    public static String R = "udps2pQA";
    public static String R1 = "DMqZwuAq";
}
