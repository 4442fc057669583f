/*
 * Encrypts and decrypts password text with one AES key, and offers a process-wide instance built
 * lazily from the repository keystore's key. encrypt writes a 12-byte random IV followed by the
 * ciphertext with its 128-bit tag, and decrypt reads that same layout back.
 * isEncodedAndDecryptable runs a full decrypt, so ensureEncrypted and ensureDecrypted can tell
 * this key's output apart from plain text or from text of another key.
 */
package com.torrotro.deployit.util;

import com.torrotro.xlplatform.utils.SecureRandomHolder;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Encrypts passwords with AES/GCM. The encrypted form is a marker prefix followed by the Base64 of
 * a random IV and the ciphertext; GCM's tag makes text of another key fail to decrypt.
 */
public class PasswordEncrypter {

    private static final String PREFIX = "{aes-gcm}";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    /**
     * The field is volatile so that the double-checked lock in getInstance hands other threads a
     * fully built encrypter.
     */
    private static volatile PasswordEncrypter instance;

    private final SecretKey key;

    public PasswordEncrypter(SecretKey key) {
        this.key = key;
    }

    /**
     * The process-wide encrypter, made on first use from the key in the repository keystore, which
     * must be loaded or generated before.
     */
    public static PasswordEncrypter getInstance() {
        if (instance == null) {
            synchronized (PasswordEncrypter.class) {
                if (instance == null) {
                    // The key is read only once; every later call reuses this encrypter.
                    instance = new PasswordEncrypter(DeployitKeyStore.getPasswordEncryptionKey());
                }
            }
        }
        return instance;
    }

    public String encrypt(String plainText) {
        try {
            // A fresh random IV on each call means the same password encrypts to different text
            // each time.
            byte[] iv = SecureRandomHolder.getRandomByteArray(IV_LENGTH);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
            byte[] cipherText = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            // The IV comes first, then the ciphertext with its tag, so decrypt can read the IV
            // from bytes 0 to 11.
            byte[] message = ByteBuffer.allocate(iv.length + cipherText.length).put(iv).put(cipherText).array();
            return PREFIX + Base64.getEncoder().encodeToString(message);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Could not encrypt", e);
        }
    }

    public String decrypt(String encrypted) {
        if (encrypted == null || !encrypted.startsWith(PREFIX)) {
            throw new IllegalArgumentException("Not an encrypted value");
        }
        try {
            byte[] message = Base64.getDecoder().decode(encrypted.substring(PREFIX.length()));
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, message, 0, IV_LENGTH));
            byte[] plainText = cipher.doFinal(message, IV_LENGTH, message.length - IV_LENGTH);
            return new String(plainText, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IllegalArgumentException("Could not decrypt the value", e);
        }
    }

    /**
     * Returns false for null, a missing prefix, bad Base64, or text made with another key.
     */
    public boolean isEncodedAndDecryptable(String text) {
        if (text == null || !text.startsWith(PREFIX)) {
            return false;
        }
        try {
            decrypt(text);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Null and values this key can decrypt pass through unchanged. Anything else, even prefixed
     * text made with another key, is encrypted as a whole.
     */
    public String ensureEncrypted(String text) {
        if (text == null || isEncodedAndDecryptable(text)) {
            return text;
        }
        return encrypt(text);
    }

    public String ensureDecrypted(String text) {
        // Null and text that cannot be decrypted come back as given.
        return isEncodedAndDecryptable(text) ? decrypt(text) : text;
    }
}
