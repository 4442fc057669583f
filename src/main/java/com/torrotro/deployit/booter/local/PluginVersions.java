/*
 * Reads the plugin name and version from every plugin-version.properties resource the class loader
 * can see, once, into a static map. The two public lookups only read that map.
 */
package com.torrotro.deployit.booter.local;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The plugins on the classpath and their versions, read once from every plugin-version.properties
 * (keys plugin and version).
 */
public class PluginVersions {

    private static final Logger logger = LoggerFactory.getLogger(PluginVersions.class);
    /**
     * Filled during class initialization; an IOException there becomes IllegalStateException,
     * which reaches the first user of the class wrapped in ExceptionInInitializerError.
     */
    private static final Map<String, String> VERSIONS = readVersions();

    private PluginVersions() {}

    public static Set<String> getRegisteredPlugins() {
        // A read-only view; nothing writes the map after initialization.
        return Collections.unmodifiableSet(VERSIONS.keySet());
    }

    /**
     * Returns null for a plugin that is not registered.
     */
    public static String getVersionFor(String plugin) {
        return VERSIONS.get(plugin);
    }

    private static Map<String, String> readVersions() {
        Map<String, String> versions = new HashMap<>();
        try {
            // getResources returns every match across all jars and directories, so each plugin
            // contributes its own file.
            Enumeration<URL> resources = PluginVersions.class.getClassLoader().getResources("plugin-version.properties");
            while (resources.hasMoreElements()) {
                URL url = resources.nextElement();
                Properties properties = new Properties();
                try (InputStream in = url.openStream()) {
                    properties.load(in);
                }
                logger.debug("Plugin {} has version {} ({})", properties.getProperty("plugin"), properties.getProperty("version"), url);
                // A later resource naming the same plugin replaces the earlier version, and a file
                // lacking a key puts null there, which HashMap accepts.
                versions.put(properties.getProperty("plugin"), properties.getProperty("version"));
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the plugin versions", e);
        }
        return versions;
    }
}
