/*
 * Checks two Spring property hooks: a placeholder configurer that turns encrypted values back into
 * plain text when @Value fields are injected, and a property source that serves a parsed HOCON
 * config to a Spring environment. The first test generates a keystore before the shared encrypter
 * is first asked to encrypt. The second test reads values both through the environment and
 * straight from the source.
 */
package com.torrotro.deployit.spring;

import com.torrotro.deployit.util.DeployitKeyStore;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.typesafe.config.ConfigFactory;

import java.io.File;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.StandardEnvironment;

import static org.junit.jupiter.api.Assertions.*;

class SpringPropertySupportTest {

    @TempDir
    File conf;

    /**
     * Holds one encrypted, one plain and one non-password placeholder. Together they show that
     * decoding changes only the value in encrypted form and passes the others through as they are.
     */
    static class Settings {
        @Value("${db.password}")
        String dbPassword;
        @Value("${mail.password}")
        String mailPassword;
        @Value("${db.url}")
        String dbUrl;
    }

    @Test
    void placeholderConfigurerDecryptsCustomPasswords() {
        DeployitKeyStore.generateRandomKeyStore(conf, "secret");
        Properties properties = new Properties();
        properties.setProperty("db.password", PasswordEncrypter.getInstance().encrypt("dbpw"));
        // Not in encrypted form, so it is expected to arrive unchanged.
        properties.setProperty("mail.password", "plain");
        properties.setProperty("db.url", "jdbc:h2:mem");
        DecodingPropertyPlaceholderConfigurer configurer = new DecodingPropertyPlaceholderConfigurer();
        configurer.setProperties(properties);

        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            // Added before refresh, because Spring runs bean factory post-processors during
            // refresh, ahead of injecting the @Value fields.
            context.addBeanFactoryPostProcessor(configurer);
            context.register(Settings.class);
            context.refresh();
            Settings settings = context.getBean(Settings.class);
            assertEquals("dbpw", settings.dbPassword);
            assertEquals("plain", settings.mailPassword);
            assertEquals("jdbc:h2:mem", settings.dbUrl);
        }
    }

    @Test
    void hoconSourceAnswersLeafPathsOnly() {
        StandardEnvironment environment = new StandardEnvironment();
        // The leaves are a.b.c = 42 and a.d = "text"; a and a.b are inner objects.
        HoconConfigPropertySource source = new HoconConfigPropertySource("hocon", ConfigFactory.parseString("a { b { c = 42 }, d = text }"));
        environment.getPropertySources().addFirst(source);

        assertEquals("42", environment.getProperty("a.b.c"));
        // The source gives the text "42"; the environment's conversion service turns it into an
        // Integer.
        assertEquals(42, environment.getProperty("a.b.c", Integer.class));
        // Sorted because the order of the source's names is not fixed; only the two leaf paths are
        // expected.
        assertArrayEquals(new String[]{"a.b.c", "a.d"}, java.util.Arrays.stream(source.getPropertyNames()).sorted().toArray());
        assertNull(environment.getProperty("a.x"));
        // "a..b" has an empty path element; the source must answer null and false rather than
        // throw.
        assertNull(source.getProperty("a..b"));
        assertFalse(source.containsProperty("a..b"));
        // Unlike the name list, containment is expected to be true for the inner object a.b.
        assertTrue(source.containsProperty("a.b"));
    }
}
