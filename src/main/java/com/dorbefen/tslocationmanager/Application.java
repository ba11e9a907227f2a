package com.dorbefen.tslocationmanager;

/**
 * Holds the library's hidden strings. Both methods return the text they are given: they decode nothing.
 */
public class Application {
    public static String ihFGGH(String text) {
        return text;
    }

    public static String decode(String text) {
        return text;
    }
}
