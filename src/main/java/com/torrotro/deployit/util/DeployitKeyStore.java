/*
 * Keeps one process-wide JCEKS key store that holds the AES secret key used to encrypt the
 * passwords the system stores. generateRandomKeyStore makes a 32-byte random key, writes the store
 * under the given directory and caches it. load reads an existing file instead, and asks at the
 * console again when no password was passed in. Both paths fill the shared KEYSTORE and
 * APPLICATION_PASSWORD references that getPasswordEncryptionKey reads, so one of them must run
 * before a key is requested.
 */
package com.torrotro.deployit.util;

import com.torrotro.deployit.booter.local.utils.Closeables;
import com.torrotro.xlplatform.utils.SecureRandomHolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.UnrecoverableKeyException;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeployitKeyStore {

    /**
     * A non-null value means a store is loaded, which lets load skip all work; createKeyStoreFile
     * overwrites it unconditionally.
     */
    private static final AtomicReference<KeyStore> KEYSTORE = new AtomicReference<KeyStore>();
    /**
     * Kept with the store because getPasswordEncryptionKey uses it as the key entry's password.
     */
    private static final AtomicReference<char[]> APPLICATION_PASSWORD = new AtomicReference<char[]>();
    private static final String DEPLOYIT_PASSWORD_KEY = "deployit-passsword-key";
    private static final String KEYSTORE_TYPE = "JCEKS";
    private static final String KEYSTORE_FILE = "repository-keystore";
    //this is the password that locked the password key in keystores made before it took the application password
    private static final String passwordKeyEntryPassword = "deployit";

    //default ctor to hide the implicit default
    private DeployitKeyStore () {}

    public static void generateRandomKeyStore(File parentDir, String applicationKeystorePassword) {
        // 32 random bytes give a 256-bit AES key.
        byte[] keyBytes = SecureRandomHolder.getRandomByteArray(32);
        SecretKey aesKey = new SecretKeySpec(keyBytes,"AES");
        createKeyStoreFile(aesKey, applicationKeystorePassword, parentDir);
    }

    static void createKeyStoreFile(SecretKey key, String applicationKeystorePassword, File parentDir) {
        FileOutputStream out = null;
        try {
            KeyStore keyStore = KeyStore.getInstance(KEYSTORE_TYPE);
            // Loading from null creates an empty store to fill in memory.
            keyStore.load(null);
            // The entry is locked with the application password, as is the file as a whole;
            // getPasswordEncryptionKey must use the same entry password.
            keyStore.setKeyEntry(DEPLOYIT_PASSWORD_KEY,key,applicationKeystorePassword.toCharArray(),null);
            File file = getFile(parentDir);
            logger.info("Creating key store in " + file.getAbsolutePath());
            out = new FileOutputStream(file);
            keyStore.store(out, applicationKeystorePassword.toCharArray());
            // The shared state is set only after store succeeds, so a failed write leaves it as it
            // was.
            APPLICATION_PASSWORD.set(applicationKeystorePassword.toCharArray());
            KEYSTORE.set(keyStore);
        } catch (Exception e) {
            // Every failure, from an unknown store type to an unwritable file, surfaces as the
            // unchecked DeployitKeyStoreException.
            throw new DeployitKeyStoreException(e);
        } finally {
            Closeables.closeQuietly(out);
        }
    }

    public static void load(char[] applicationKeystorePassword) {
        load(new File("conf"), applicationKeystorePassword);
    }

    /**
     * If the file does not exist this returns quietly and leaves the store unset, so a later
     * getPasswordEncryptionKey call throws.
     */
    static void load(File parentDir, char[] applicationKeystorePassword) {

        // Once loaded, later calls are ignored even with another password.
        if (KEYSTORE.get() != null) {
            return;
        }
        
        File file = getFile(parentDir);
        if (file.exists()) {

            int tries = 0;

            // The first attempt always uses the given password; an empty array marks "none given"
            // and allows prompting.
            char[] pwd = applicationKeystorePassword;
            while (true) {
                try {
                    tries++;
                    // tryLoad runs before the compareAndSet, and only the first store to be set
                    // records its password.
                    if (KEYSTORE.compareAndSet(null, tryLoad(file, pwd))) {
                        APPLICATION_PASSWORD.set(pwd);
                    }
                    break;
                } catch (DeployitKeyStoreException dkse) {
                    logger.debug("Could not load the encryption key for the repository.", dkse);
                    // A non-empty password came from the caller, so a failure ends the load at
                    // once.
                    if (applicationKeystorePassword.length > 0) {
                        // user provided a password from the startup script, no need for looping
                        throw(dkse);
                    }
                    if (tries > 1) {
                        System.out.println("\nThe password was incorrect.");
                    }
                    // Trace: attempts 1, 2 and 3 fail and each leads to a prompt; attempt 4 fails
                    // and throws, so at most three prompts follow the first try.
                    if (tries <= 3) {
                        pwd = promptForPassword();
                    } else {
                        throw(dkse);
                    }
                }
            }
        }
    }

    private static KeyStore tryLoad(File file, char[] password) {
        FileInputStream in = null;
        try {
            KeyStore keyStore = KeyStore.getInstance(KEYSTORE_TYPE);
            logger.debug("Loading password encryption key from {}", file.getAbsolutePath());
            in = new FileInputStream(file);
            keyStore.load(in, password);
            return keyStore;
        } catch (IOException | GeneralSecurityException e) {
            throw new DeployitKeyStoreException(e);
        } finally {
            Closeables.closeQuietly(in);
        }
    }

    private static char[] promptForPassword() {
        System.out.println("\nPlease enter the password to unlock the encryption key.");
        if (System.console() != null) {
            return System.console().readPassword("Password: ");
        } else {
            throw new DeployitKeyStoreException("No Console present to read from, please ensure the password to open the XL Deploy keystore is passed on the command line");
        }
    }

    /**
     * @return The secret key which is used to encrypt the various passwords stored by the system. This resides in the deployit keystore.
     */
    public static SecretKey getPasswordEncryptionKey() {
        if (KEYSTORE.get() == null) {
            throw new DeployitKeyStoreException("Please load the password encryption key store before accessing a key.");
        }
        try {
            // The application password is tried first; a store whose entry was locked with the
            // fixed older password then falls back to that.
            try {
                return (SecretKey) KEYSTORE.get().getKey(DEPLOYIT_PASSWORD_KEY,APPLICATION_PASSWORD.get());
            } catch (UnrecoverableKeyException e) {
                return (SecretKey) KEYSTORE.get().getKey(DEPLOYIT_PASSWORD_KEY,passwordKeyEntryPassword.toCharArray());
            }
        } catch (Exception e) {
            throw new DeployitKeyStoreException(e);
        }
    }
    
    static File getFile(File parentDir) {
        // A parentDir of "conf" gives conf/repository-keystore.jceks.
        return new File(parentDir, KEYSTORE_FILE + "." + KEYSTORE_TYPE.toLowerCase());
    }
    
    private static final Logger logger = LoggerFactory.getLogger(DeployitKeyStore.class);
}
