/*
 * Exercises ServerConfiguration's load and save through Properties, covering password encryption
 * and the dirty flag, fallbacks for absent or malformed keys, cloud settings with a generated
 * encryption key, validation messages and the server URL. A random keystore is generated once in a
 * temp dir before any test. This is needed because PasswordEncrypter.getInstance caches the first
 * key it reads, and the saved values are checked against that instance.
 */
package com.torrotro.deployit;

import com.torrotro.deployit.util.DeployitKeyStore;
import com.torrotro.deployit.util.DeployitKeys;
import com.torrotro.deployit.util.PasswordEncrypter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class ServerConfigurationTest {

    @TempDir
    static File conf;

    @BeforeAll
    static void keyStore() {
        // This must run before anything calls PasswordEncrypter.getInstance, since the instance
        // keeps whatever key it first obtains.
        DeployitKeyStore.generateRandomKeyStore(conf, "secret");
    }

    private static Properties plainPasswords() {
        Properties properties = new Properties();
        properties.setProperty("admin.password", "adm1n");
        properties.setProperty("db.password", "dbpw");
        properties.setProperty("keystore.password", "kspw");
        properties.setProperty("repository.keystore.password", "repopw");
        return properties;
    }

    @Test
    void loadsPlainPasswordsAsDirtyAndSavedOnesDecrypted() {
        ServerConfiguration config = new ServerConfiguration();
        config.load(plainPasswords());
        // Plain passwords mark the configuration dirty. After a save and reload, the same values
        // arrive encrypted and the configuration is clean, yet the getters still return plain
        // text.
        assertTrue(config.isDirty());
        assertEquals("adm1n", config.getAdminPassword());
        assertEquals("kspw", config.getKeyStorePassword());
        assertEquals("repopw", config.getRepositoryKeyStorePassword());
        assertEquals("dbpw", config.getCustomPassword("db.password"));
        // threads.max is absent from the Properties, so it falls back to the default.
        assertEquals(ServerConfiguration.DEFAULT_MAX_THREADS, config.getMaxThreads());

        Properties saved = new Properties();
        config.save(saved);
        ServerConfiguration reloaded = new ServerConfiguration();
        reloaded.load(saved);
        assertFalse(reloaded.isDirty());
        assertEquals("adm1n", reloaded.getAdminPassword());
        assertEquals("kspw", reloaded.getKeyStorePassword());
        assertEquals("repopw", reloaded.getRepositoryKeyStorePassword());
        assertEquals("dbpw", reloaded.getCustomPassword("db.password"));
    }

    @Test
    void savesEveryPasswordEncryptedAndTheRepositoryOneWithTheFixedKey() {
        ServerConfiguration config = new ServerConfiguration();
        config.load(plainPasswords());
        // truststore.password was never loaded, yet a value set directly is still saved encrypted.
        config.setTrustStorePassword("tspw");
        Properties saved = new Properties();
        config.save(saved);

        PasswordEncrypter encrypter = PasswordEncrypter.getInstance();
        for (String key : new String[]{"admin.password", "db.password", "keystore.password", "truststore.password"}) {
            assertTrue(encrypter.isEncodedAndDecryptable(saved.getProperty(key)), key);
        }
        assertEquals("tspw", encrypter.decrypt(saved.getProperty("truststore.password")));
        String repository = saved.getProperty("repository.keystore.password");
        // The repository keystore password cannot be read with the keystore key, but it can be
        // read with the fixed default key.
        assertFalse(encrypter.isEncodedAndDecryptable(repository));
        assertEquals("repopw", new PasswordEncrypter(DeployitKeys.DEFAULT_PASSWORD_ENCRYPTION_KEY).decrypt(repository));
    }

    @Test
    void loadKeepsFieldsForAbsentOrMalformedKeys() {
        ServerConfiguration config = new ServerConfiguration();
        config.setHttpPort(8080);
        Properties properties = new Properties();
        properties.setProperty("threads.min", "many");
        properties.setProperty("ssl", "yes");
        // http.port and the password keys are not in the Properties, so those fields keep their
        // prior values. The malformed threads.min and ssl "yes" leave the defaults in place.
        config.load(properties, false);
        assertEquals(8080, config.getHttpPort());
        assertEquals(ServerConfiguration.DEFAULT_MIN_THREADS, config.getMinThreads());
        assertFalse(config.isSsl());
        assertEquals(ServerConfiguration.DEFAULT_ADMIN_PASSWORD, config.getAdminPassword());
        assertNull(config.getCustomPassword("db.password"));
    }

    @Test
    void cloudSaveWritesCloudKeysWithGeneratedEncryptedKey() {
        ServerConfiguration config = new ServerConfiguration(true);
        Properties saved = new Properties();
        // During save, values already in the target Properties are taken into the empty fields, as
        // the getters show afterwards.
        saved.setProperty(ServerConfiguration.KEY_SPRING_CLOUD_URI, "http://config.local");
        saved.setProperty(ServerConfiguration.KEY_SPRING_CLOUD_RETRY_MAX_ATTEMPTS, "7");
        config.save(saved);

        assertEquals("true", saved.getProperty(ServerConfiguration.KEY_SPRING_CLOUD_ENABLED));
        assertEquals("http://config.local", config.getSpringCloudUri());
        assertEquals(7, config.getSpringCloudRetryMaxAttempts());
        assertEquals("7", saved.getProperty(ServerConfiguration.KEY_SPRING_CLOUD_RETRY_MAX_ATTEMPTS));
        // Keys that have neither a field value nor a stored value are written with defaults: 5000
        // for the retry interval and 1.1 for the multiplier.
        assertEquals("5000", saved.getProperty(ServerConfiguration.KEY_SPRING_CLOUD_RETRY_INITIAL_INTERVAL));
        assertEquals("1.1", saved.getProperty(ServerConfiguration.KEY_SPRING_CLOUD_RETRY_MULTIPLIER));
        String storedKey = saved.getProperty(ServerConfiguration.KEY_SPRING_CLOUD_ENCRYPT_KEY);
        // The regex asks for exactly 15 characters with at least one upper-case letter, one
        // lower-case letter, one digit and one other character. The key is stored encrypted, while
        // the field holds it in plain text.
        assertTrue(PasswordEncrypter.getInstance().decrypt(storedKey).matches("(?=.*[A-Z])(?=.*[a-z])(?=.*[0-9])(?=.*[^A-Za-z0-9]).{15}"));
        assertEquals(PasswordEncrypter.getInstance().decrypt(storedKey), config.getSpringCloudEncryptKey());
        // A save in cloud mode does not write the client session timeout key.
        assertNull(saved.getProperty(ServerConfiguration.KEY_CLIENT_SESSION_TIMEOUT_MINUTES));
    }

    @Test
    void cloudLoadWithoutEncryptKeyGetsAGeneratedOneOnSave() {
        ServerConfiguration config = new ServerConfiguration(true);
        Properties properties = new Properties();
        properties.setProperty(ServerConfiguration.KEY_SPRING_CLOUD_ENABLED, "true");
        config.load(properties);
        // Loading without the key leaves the field null. Only save generates one, 15 characters
        // long and different from the default constant.
        assertNull(config.getSpringCloudEncryptKey());
        config.save(properties);
        assertNotEquals(ServerConfiguration.DEFAULT_SPRING_CLOUD_ENCRYPTION_KEY, config.getSpringCloudEncryptKey());
        assertEquals(15, config.getSpringCloudEncryptKey().length());
    }

    @Test
    void isValidReportsEveryProblem() {
        ServerConfiguration config = new ServerConfiguration();
        config.setSsl(true);
        config.setMaxThreads(ServerConfiguration.DEFAULT_MIN_THREADS);
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // isValid prints its problems to System.err, so the stream is swapped for a buffer and
        // restored in finally, even if the assertion fails.
        System.setErr(new PrintStream(out, true));
        try {
            assertFalse(config.isValid());
        } finally {
            System.setErr(err);
        }
        // One call reports all three problems: ssl without keystore.path, the fresh
        // configuration's http port, and threads.max set to the default minimum.
        assertTrue(out.toString().contains("keystore.path must be set."));
        assertTrue(out.toString().contains("http.port is not valid"));
        assertTrue(out.toString().contains("threads.max is not valid"));

        config.setSsl(false);
        config.setMaxThreads(ServerConfiguration.DEFAULT_MAX_THREADS);
        config.setHttpPort(ServerConfiguration.DEFAULT_HTTP_PORT);
        assertTrue(config.isValid());
    }

    @Test
    void serverUrlIsTheSetOneOrDerived() {
        ServerConfiguration config = new ServerConfiguration();
        config.setServerUrl("https://deploy.example.com/app");
        // A URL that is set comes back with a trailing slash added.
        assertEquals("https://deploy.example.com/app/", config.getServerUrl());
        config.setServerUrl(null);
        config.setHttpPort(4516);
        config.setWebContextRoot("/deployit");
        // With no URL set, the URL is built from http, a host name, the port and the context root,
        // ending in a slash.
        assertTrue(config.getServerUrl().matches("http://[^/:]+:4516/deployit/"), config.getServerUrl());
    }
}
