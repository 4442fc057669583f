/*
 * Names the configuration keys of the built-in passwords and tells whether a key denotes a custom
 * password.
 */
package com.torrotro.deployit.util;

import java.util.Arrays;
import java.util.List;

/**
 * Utilities for passwords.
 */
public class PasswordUtil {
    public static final String KEY_KEYSTORE_PASSWORD = "keystore.password";
    public static final String KEY_KEYSTORE_KEYPASSWORD = "keystore.keypassword";
    public static final String KEY_TRUSTSTORE_PASSWORD = "truststore.password";
    public static final String KEY_REPOSITORY_KEYSTORE_PASSWORD = "repository.keystore.password";
    public static final String KEY_ADMIN_PASSWORD = "admin.password";
    public static final String PASSWORD_SUFFIX = ".password";

    public static final List<String> APPLICATION_PASSWORDS = Arrays.asList(
            KEY_ADMIN_PASSWORD,
            KEY_KEYSTORE_PASSWORD,
            KEY_REPOSITORY_KEYSTORE_PASSWORD,
            KEY_KEYSTORE_KEYPASSWORD,
            KEY_TRUSTSTORE_PASSWORD);

    public static boolean isCustomPassword(String key) {
        // Example: "db.password" is custom, "admin.password" is not, and "keystore.keypassword" is
        // not since it lacks the dot before "password".
        return key.endsWith(PASSWORD_SUFFIX) && !APPLICATION_PASSWORDS.contains(key);
    }
    
}
