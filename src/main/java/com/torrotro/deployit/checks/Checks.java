/*
 * Throws IllegalArgumentException with a String.format message built only when the condition is
 * false.
 */
package com.torrotro.deployit.checks;

public class Checks {

    private Checks() {}

    public static void checkArgument(boolean condition, String format, Object... args) {
        if (!condition) {
            throw new IllegalArgumentException(String.format(format, args));
        }
    }
}
