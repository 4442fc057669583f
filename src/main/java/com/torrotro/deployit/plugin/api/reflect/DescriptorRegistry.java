package com.torrotro.deployit.plugin.api.reflect;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Builds the descriptor of a type by reflection on first use and keeps it.
 */
public class DescriptorRegistry {

    private static final Map<Type, Descriptor> DESCRIPTORS = new ConcurrentHashMap<>();

    private DescriptorRegistry() {}

    public static Descriptor getDescriptor(Type type) {
        return DESCRIPTORS.computeIfAbsent(type, t -> new Descriptor(t.getItemClass()));
    }
}
