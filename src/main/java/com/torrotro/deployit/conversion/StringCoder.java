package com.torrotro.deployit.conversion;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Keeps password fields out of plain sight in memory. Text that encode did not make is returned
 * unchanged by decode, so fields may also hold raw text.
 */
public class StringCoder {

    private static final String PREFIX = "\u0000coded:";

    private StringCoder() {}

    public static String encode(String text) {
        if (text == null) {
            return null;
        }
        return PREFIX + Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    public static String decode(String text) {
        if (text == null || !text.startsWith(PREFIX)) {
            return text;
        }
        return new String(Base64.getDecoder().decode(text.substring(PREFIX.length())), StandardCharsets.UTF_8);
    }
}
