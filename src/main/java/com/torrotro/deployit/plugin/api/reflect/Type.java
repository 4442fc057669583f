/*
 * Instances are made on each call and compare equal by class identity, which lets them serve as
 * keys of the descriptor cache.
 */
package com.torrotro.deployit.plugin.api.reflect;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

/**
 * The type of a configuration item, named after its class.
 */
public final class Type {

    private final Class<? extends ConfigurationItem> itemClass;

    private Type(Class<? extends ConfigurationItem> itemClass) {
        this.itemClass = itemClass;
    }

    public static Type valueOf(Class<? extends ConfigurationItem> itemClass) {
        return new Type(itemClass);
    }

    Class<? extends ConfigurationItem> getItemClass() {
        return itemClass;
    }

    /**
     * Goes through the shared registry, so equal Type objects get the same Descriptor.
     */
    public Descriptor getDescriptor() {
        return DescriptorRegistry.getDescriptor(this);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Type && ((Type) o).itemClass == itemClass;
    }

    @Override
    public int hashCode() {
        return itemClass.hashCode();
    }

    @Override
    public String toString() {
        return itemClass.getName();
    }
}
