package com.torrotro.deployit.core;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A map of strings backed by a map of StringValues: reading gives the real strings, and a put
 * string becomes a plain value.
 */
public class MapStringStringView extends AbstractMap<String, String> {

    private final Map<String, StringValue> wrapped;

    public MapStringStringView(Map<String, StringValue> wrapped) {
        this.wrapped = wrapped;
    }

    public Map<String, StringValue> getWrapped() {
        return wrapped;
    }

    /**
     * A new view holding every value as a secret.
     */
    public MapStringStringView encrypt() {
        Map<String, StringValue> encrypted = new HashMap<>();
        wrapped.forEach((k, v) -> encrypted.put(k, new StringValue(v.toString(), true)));
        return new MapStringStringView(encrypted);
    }

    @Override
    public String put(String key, String value) {
        StringValue previous = wrapped.put(key, new StringValue(value, false));
        return previous != null ? previous.toString() : null;
    }

    @Override
    public Set<Entry<String, String>> entrySet() {
        return new AbstractSet<Entry<String, String>>() {
            @Override
            public Iterator<Entry<String, String>> iterator() {
                return AbstractStringView.mapping(wrapped.entrySet().iterator(),
                        entry -> new SimpleImmutableEntry<>(entry.getKey(), entry.getValue().toString()));
            }

            @Override
            public int size() {
                return wrapped.size();
            }
        };
    }
}
