/*
 * Builds random passwords from a shared SecureRandom: it fills positions class by class, then
 * shuffles them.
 */
package com.torrotro.deployit.security;

import java.security.SecureRandom;

public class PasswordGenerator {

    private static final String[] CHARACTER_CLASSES = {
            "ABCDEFGHIJKLMNOPQRSTUVWXYZ", "abcdefghijklmnopqrstuvwxyz", "0123456789", "!#$%&*+-=?@^_~"};
    private static final SecureRandom random = new SecureRandom();

    private PasswordGenerator() {}

    /**
     * Random characters from all classes, with each class taking turns as long as the length
     * allows, then shuffled.
     */
    public static String generateStrongPassword(int length) {
        // A length of zero gives an empty string, and a negative length throws
        // NegativeArraySizeException.
        char[] password = new char[length];
        for (int i = 0; i < length; i++) {
            // Cycles through the four classes, so a length of four or more has at least one of
            // each; a length of 2 gives one uppercase and one lowercase letter.
            String characters = CHARACTER_CLASSES[i % CHARACTER_CLASSES.length];
            password[i] = characters.charAt(random.nextInt(characters.length()));
        }
        // A Fisher-Yates shuffle moves the class-ordered characters to random positions.
        for (int i = length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            char c = password[i];
            password[i] = password[j];
            password[j] = c;
        }
        return new String(password);
    }
}
