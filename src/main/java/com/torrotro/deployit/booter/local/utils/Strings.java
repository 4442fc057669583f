package com.torrotro.deployit.booter.local.utils;

/**
 * Null-safe checks on strings; null counts as empty and blank.
 */
public class Strings {

    private Strings() {}

    public static boolean isNotEmpty(String s) {
        return s != null && !s.isEmpty();
    }

    public static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }
}
