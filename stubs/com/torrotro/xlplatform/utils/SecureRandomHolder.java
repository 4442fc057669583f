/*
 * Small stand-in for the maker's platform library: only what this project calls.
 */
package com.torrotro.xlplatform.utils;

import java.security.SecureRandom;

public class SecureRandomHolder {

    private static final SecureRandom RANDOM = new SecureRandom();

    private SecureRandomHolder() {}

    public static byte[] getRandomByteArray(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }
}
