/*
 * Built for one item class, it reads the class hierarchy up to ConfigurationItem and collects each
 * @Property field. These go into a name-keyed ordered map for lookup and a fixed list for
 * iteration. newInstance makes an item with the class's no-argument constructor, even a private
 * one, then sets its id.
 */
package com.torrotro.deployit.plugin.api.reflect;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Property;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Describes a type of configuration item: how to make one and its properties, superclass fields
 * first, each class's in declaration order.
 */
public class Descriptor {

    private final Class<? extends ConfigurationItem> itemClass;
    private final Map<String, PropertyDescriptor> properties = new LinkedHashMap<>();
    private final List<PropertyDescriptor> propertyDescriptors;

    Descriptor(Class<? extends ConfigurationItem> itemClass) {
        this.itemClass = itemClass;
        List<Class<?>> hierarchy = new ArrayList<>();
        // Stops before ConfigurationItem, so its own fields are never scanned; passing
        // ConfigurationItem itself gives no properties.
        for (Class<?> c = itemClass; c != ConfigurationItem.class; c = c.getSuperclass()) {
            // Inserting at the front puts the topmost superclass first: for C extends B extends
            // ConfigurationItem the list becomes [B, C].
            hierarchy.add(0, c);
        }
        for (Class<?> c : hierarchy) {
            for (Field field : c.getDeclaredFields()) {
                Property property = field.getAnnotation(Property.class);
                if (property != null) {
                    // A subclass field with the same name as a superclass field replaces the
                    // descriptor but keeps the position of the first one.
                    properties.put(field.getName(), new PropertyDescriptor(field, property));
                }
            }
        }
        // The immutable copy is fixed here, so getPropertyDescriptors can hand it out without
        // copying.
        propertyDescriptors = List.copyOf(properties.values());
    }

    public ConfigurationItem newInstance(String id) {
        try {
            Constructor<? extends ConfigurationItem> constructor = itemClass.getDeclaredConstructor();
            // Allows a private or package-private constructor; a class without a no-argument
            // constructor throws here, and the error becomes IllegalStateException.
            constructor.setAccessible(true);
            ConfigurationItem item = constructor.newInstance();
            item.setId(id);
            return item;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create an instance of " + itemClass.getName(), e);
        }
    }

    public List<PropertyDescriptor> getPropertyDescriptors() {
        return propertyDescriptors;
    }

    /**
     * Returns null where the type has no property of that name.
     */
    public PropertyDescriptor getPropertyDescriptor(String name) {
        return properties.get(name);
    }
}
