/*
 * Checks the keystore that holds the password-encryption key and the encrypter built on that key.
 * Loading is tested in a child JVM started on this class's main, with the temp folder as working
 * directory; the child prints the result as text for the test to match. Other tests read the key
 * entry with the JDK KeyStore API and build an older-style keystore by hand. The last test checks
 * what the encrypter accepts, refuses and passes through.
 */
package com.torrotro.deployit.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.UnrecoverableKeyException;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class DeployitKeyStoreTest {

    @TempDir
    File workDir;

    /**
     * Runs in a new JVM, whose working directory holds conf/: loads the keystore with the given
     * password and decrypts the given text.
     */
    public static void main(String[] args) {
        try {
            // Catches only DeployitKeyStoreException; it prints the simple class name and message
            // so the parent can match on them.
            DeployitKeyStore.load(args[0].toCharArray());
            System.out.print("decrypted:" + PasswordEncrypter.getInstance().decrypt(args[1]));
        } catch (DeployitKeyStoreException e) {
            System.out.print(e.getClass().getSimpleName() + ":" + e.getMessage());
        }
    }

    private String runInNewJvm(String password, String encrypted) throws Exception {
        // Uses the running JVM's java binary and classpath. Standard error is merged into the
        // output, so messages printed on either stream reach the parent.
        Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), DeployitKeyStoreTest.class.getName(), password, encrypted)
                .directory(workDir).redirectInput(ProcessBuilder.Redirect.PIPE).redirectErrorStream(true).start();
        // Closing the child's input gives it end of input at once, so a read from standard input
        // cannot block.
        process.getOutputStream().close();
        // All output is read before waitFor; a child that filled an unread pipe could otherwise
        // block and never exit.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor();
        return output;
    }

    @Test
    void keyStoreGeneratedBeforeGivesTheSameKeyInANewJvm() throws Exception {
        File conf = new File(workDir, "conf");
        conf.mkdirs();
        // Generated under conf/ of the working directory, where the child looks for it.
        DeployitKeyStore.generateRandomKeyStore(conf, "s3cret");
        assertTrue(new File(conf, "repository-keystore.jceks").isFile());
        // Encrypted here with the key just generated; the child has to reach the same key from the
        // file alone.
        String encrypted = new PasswordEncrypter(DeployitKeyStore.getPasswordEncryptionKey()).encrypt("hidden");

        assertTrue(runInNewJvm("s3cret", encrypted).endsWith("decrypted:hidden"));
        assertTrue(runInNewJvm("wrong", encrypted).contains("DeployitKeyStoreException:"));
        // An empty password is expected to make loading ask for one. The child, started with piped
        // input, has no console, so both the prompt and the failure are expected in its output.
        String noPassword = runInNewJvm("", encrypted);
        assertTrue(noPassword.contains("Please enter the password to unlock the encryption key."), noPassword);
        assertTrue(noPassword.contains("DeployitKeyStoreException:No Console present"), noPassword);
    }

    @Test
    void keyEntryIsLockedWithTheApplicationPasswordAndOlderKeyStoresStillOpen() throws Exception {
        DeployitKeyStore.generateRandomKeyStore(workDir, "s3cret");
        KeyStore keyStore = KeyStore.getInstance("JCEKS");
        try (InputStream in = new FileInputStream(DeployitKeyStore.getFile(workDir))) {
            // A null store password lets KeyStore.load read the entries without checking the
            // store's integrity.
            keyStore.load(in, null);
        }
        // The entry opens only with the application password, not with "deployit".
        assertThrows(UnrecoverableKeyException.class, () -> keyStore.getKey("deployit-passsword-key", "deployit".toCharArray()));
        assertEquals(DeployitKeyStore.getPasswordEncryptionKey(), keyStore.getKey("deployit-passsword-key", "s3cret".toCharArray()));

        SecretKey key = new SecretKeySpec(new byte[32], "AES");
        KeyStore older = KeyStore.getInstance("JCEKS");
        older.load(null);
        // Builds a keystore whose entry is locked with "deployit" while the store itself uses the
        // application password; the child must still decrypt with it.
        older.setKeyEntry("deployit-passsword-key", key, "deployit".toCharArray(), null);
        File conf = new File(workDir, "conf");
        conf.mkdirs();
        try (OutputStream out = new FileOutputStream(DeployitKeyStore.getFile(conf))) {
            older.store(out, "s3cret".toCharArray());
        }
        assertTrue(runInNewJvm("s3cret", new PasswordEncrypter(key).encrypt("hidden")).endsWith("decrypted:hidden"));
    }

    @Test
    void encrypterDecryptsOnlyItsOwnEncryptedForm() {
        // Keys of 16 and 32 bytes, so the two encrypters hold different keys.
        PasswordEncrypter encrypter = new PasswordEncrypter(new SecretKeySpec(new byte[16], "AES"));
        PasswordEncrypter other = new PasswordEncrypter(new SecretKeySpec(new byte[32], "AES"));
        String encrypted = encrypter.encrypt("pw");

        // Two encryptions of the same text differ, so equal plain texts do not give equal
        // encrypted forms.
        assertNotEquals(encrypted, encrypter.encrypt("pw"));
        assertTrue(encrypter.isEncodedAndDecryptable(encrypted));
        assertFalse(other.isEncodedAndDecryptable(encrypted));
        assertFalse(encrypter.isEncodedAndDecryptable("pw"));
        assertFalse(encrypter.isEncodedAndDecryptable(null));
        // Dropping the last two characters makes the form undecryptable.
        assertFalse(encrypter.isEncodedAndDecryptable(encrypted.substring(0, encrypted.length() - 2)));
        // The wrong key gives false from isEncodedAndDecryptable, but an IllegalArgumentException
        // from decrypt.
        assertThrows(IllegalArgumentException.class, () -> other.decrypt(encrypted));

        // ensureEncrypted leaves an encrypted form as it is and encrypts plain text.
        assertEquals(encrypted, encrypter.ensureEncrypted(encrypted));
        assertEquals("pw", encrypter.decrypt(encrypter.ensureEncrypted("pw")));
        assertEquals("pw", encrypter.ensureDecrypted(encrypted));
        // ensureDecrypted leaves text that this encrypter cannot decrypt unchanged.
        assertEquals(encrypted, other.ensureDecrypted(encrypted));
        assertNull(encrypter.ensureEncrypted(null));
    }
}
