package com.torrotro.deployit.util;

import java.nio.charset.StandardCharsets;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Fixed keys of the product.
 */
public class DeployitKeys {

    /**
     * Serves only the repository keystore password, which must be readable before the repository
     * keystore, and with it the password encryption key, can be opened.
     */
    public static final SecretKey DEFAULT_PASSWORD_ENCRYPTION_KEY =
            new SecretKeySpec("torrotro-deploy!".getBytes(StandardCharsets.US_ASCII), "AES");

    private DeployitKeys() {}
}
