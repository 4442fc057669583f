/*
 * Exposes a Typesafe Config (HOCON) tree as an enumerable Spring property source, so config paths
 * can be looked up through the Spring environment; a malformed path expression counts as an absent
 * property instead of raising an error.
 */
package com.torrotro.deployit.spring;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigException;

import java.util.Map;

import org.springframework.core.env.EnumerablePropertySource;

public class HoconConfigPropertySource extends EnumerablePropertySource<Config> {
    public HoconConfigPropertySource(String name, Config source) {
        super(name, source);
    }

    @Override
    public Object getProperty(String path) {
        try {
            // hasPath is false for both missing and null-valued paths, which both yield null;
            // getAnyRef unwraps the value into plain Java objects such as String, Number, Boolean,
            // List or Map.
            return source.hasPath(path) ? source.getAnyRef(path) : null;
        } catch ( ConfigException.BadPath ex ) {
            return null;
        }
    }

    @Override
    public String[] getPropertyNames() {
        // entrySet lists only leaf paths, so intermediate objects never appear as property names.
        return source.entrySet().stream()
                .map(Map.Entry::getKey)
                .toArray(String[]::new);
    }

    @Override
    public boolean containsProperty(String name) {
        try {
            return source.hasPath(name);
        } catch ( ConfigException.BadPath ex ) {
            return false;
        }
    }
}
