/*
 * Works out a property's kind and value class from its field's declared type when it is built. It
 * then reads and writes the value directly through the field. Set and List fields take their kind
 * from the element type argument, and other fields go through a fixed chain of type checks. An
 * unsupported type makes the constructor throw.
 */
package com.torrotro.deployit.plugin.api.reflect;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Property;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One property of a configuration item type, read and written through its field.
 */
public class PropertyDescriptor {

    private final Field field;
    private final Property property;
    private final PropertyKind kind;
    private final Class<?> valueClass;

    PropertyDescriptor(Field field, Property property) {
        this.field = field;
        this.property = property;
        // Made accessible once so get and set work on private fields.
        field.setAccessible(true);
        Class<?> type = field.getType();
        if (Set.class == type || List.class == type) {
            // Needs a parameterized declaration: a raw Set or List, or a wildcard argument such as
            // List<? extends X>, makes this cast throw ClassCastException.
            valueClass = (Class<?>) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
            boolean ofCi = ConfigurationItem.class.isAssignableFrom(valueClass);
            // List<String> gives LIST_OF_STRING and Set<MyItem>, where MyItem extends
            // ConfigurationItem, gives SET_OF_CI. Any element class that is not a configuration
            // item gets a string kind.
            kind = Set.class == type ? (ofCi ? PropertyKind.SET_OF_CI : PropertyKind.SET_OF_STRING)
                    : (ofCi ? PropertyKind.LIST_OF_CI : PropertyKind.LIST_OF_STRING);
        } else {
            valueClass = type;
            kind = kindOf(type);
        }
    }

    private PropertyKind kindOf(Class<?> type) {
        if (type == boolean.class || type == Boolean.class) {
            return PropertyKind.BOOLEAN;
        } else if (type == int.class || type == Integer.class) {
            return PropertyKind.INTEGER;
        } else if (type == String.class) {
            return PropertyKind.STRING;
        } else if (type.isEnum()) {
            return PropertyKind.ENUM;
        } else if (type == Date.class) {
            return PropertyKind.DATE;
        } else if (ConfigurationItem.class.isAssignableFrom(type)) {
            return PropertyKind.CI;
        } else if (type == Map.class) {
            // Only a field declared exactly as Map matches, so a HashMap-typed field falls through
            // to the exception; its key and value types are not checked.
            return PropertyKind.MAP_STRING_STRING;
        }
        // Thrown from the constructor, so building the Descriptor of the whole item class fails.
        throw new IllegalArgumentException("Unsupported property type " + type.getName() + " of " + field);
    }

    public String getName() {
        return field.getName();
    }

    public PropertyKind getKind() {
        return kind;
    }

    /**
     * The field's class, or for a set or list the class of its elements.
     */
    public Class<?> getValueClass() {
        return valueClass;
    }

    public boolean isPassword() {
        return property.password();
    }

    public boolean isHidden() {
        return property.hidden();
    }

    public Object get(ConfigurationItem item) {
        try {
            return field.get(item);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public void set(ConfigurationItem item, Object value) {
        try {
            // A value of an incompatible type makes Field.set throw IllegalArgumentException,
            // which is not wrapped.
            field.set(item, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
