package com.torrotro.deployit.plugin.api.udm;

import com.torrotro.deployit.plugin.api.reflect.Type;

/**
 * Base class of configuration items: an id, a type taken from the class, and the fields that the
 * class marks with {@link Property}.
 */
public abstract class ConfigurationItem {

    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Type getType() {
        return Type.valueOf(getClass());
    }

    @Override
    public String toString() {
        return id;
    }
}
