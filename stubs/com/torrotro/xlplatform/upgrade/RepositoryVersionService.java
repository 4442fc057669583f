/*
 * Small stand-in for the maker's platform library: only what this project calls.
 */
package com.torrotro.xlplatform.upgrade;

import com.torrotro.deployit.server.api.upgrade.Version;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Keeps the version of each component in a properties file, written at once on every change.
 */
public class RepositoryVersionService {

    private final File file;

    public RepositoryVersionService(File file) {
        this.file = file;
    }

    /**
     * Each component's stored text, whether or not it is a version.
     */
    public synchronized Map<String, String> getAllComponentVersions() {
        Map<String, String> versions = new HashMap<>();
        Properties properties = read();
        properties.stringPropertyNames().forEach(c -> versions.put(c, properties.getProperty(c)));
        return versions;
    }

    /**
     * Null for a component without a stored version; stored text that is no version throws.
     */
    public synchronized Version readVersionOfComponent(String component) {
        String version = read().getProperty(component);
        return version == null ? null : Version.valueOf(component, version);
    }

    public synchronized void storeVersionOfComponent(Version version) {
        Properties properties = read();
        properties.setProperty(version.getComponent(), version.getVersion());
        try (Writer out = new FileWriter(file)) {
            properties.store(out, "Component versions of the repository");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private Properties read() {
        Properties properties = new Properties();
        if (file.exists()) {
            try (Reader in = new FileReader(file)) {
                properties.load(in);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return properties;
    }
}
