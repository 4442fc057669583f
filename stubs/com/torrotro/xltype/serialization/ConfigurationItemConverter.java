/*
 * Small stand-in for the maker's type-system library: only what this project calls.
 */
package com.torrotro.xltype.serialization;

import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import jakarta.xml.bind.DatatypeConverter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Writes and reads the properties of one configuration item, whatever the format, through hooks
 * per property kind. Scalars are text (dates ISO 8601), references the referenced item's id.
 */
public class ConfigurationItemConverter {

    private boolean writeValidationMessages;

    /**
     * Kept as a flag only: the items here carry no validation messages.
     */
    public void setWriteValidationMessages(boolean writeValidationMessages) {
        this.writeValidationMessages = writeValidationMessages;
    }

    public void writeCi(ConfigurationItem ci, CiWriter writer) {
        writer.id(ci.getId());
        for (PropertyDescriptor pd : ci.getType().getDescriptor().getPropertyDescriptors()) {
            Object value = pd.get(ci);
            if (value == null) {
                continue;
            }
            writer.startProperty(pd.getName());
            switch (pd.getKind()) {
                case STRING:
                    writeStringProperty(value, pd, writer);
                    break;
                case DATE:
                    Calendar calendar = new GregorianCalendar();
                    calendar.setTime((Date) value);
                    writer.valueAsString(DatatypeConverter.printDateTime(calendar));
                    break;
                case CI:
                    writeCiProperty(value, pd, writer);
                    break;
                case SET_OF_STRING:
                case LIST_OF_STRING:
                    writeCollectionOfStringProperty(value, pd, writer);
                    break;
                case SET_OF_CI:
                case LIST_OF_CI:
                    writeCollectionOfCiProperty(value, pd, writer);
                    break;
                case MAP_STRING_STRING:
                    writeMapStringStringProperty(value, pd, writer);
                    break;
                default:
                    writer.valueAsString(value.toString());
            }
            writer.endProperty();
        }
    }

    protected void writeStringProperty(Object value, PropertyDescriptor propertyDescriptor, CiWriter writer) {
        writer.valueAsString(value.toString());
    }

    protected void writeCollectionOfStringProperty(Object value, PropertyDescriptor propertyDescriptor, CiWriter writer) {
        writer.valuesAsStrings((Collection<?>) value);
    }

    protected void writeMapStringStringProperty(Object value, PropertyDescriptor propertyDescriptor, CiWriter writer) {
        writer.mapAsStrings((Map<?, ?>) value);
    }

    protected void writeCiProperty(Object value, PropertyDescriptor propertyDescriptor, CiWriter writer) {
        writer.ciReference(((ConfigurationItem) value).getId());
    }

    protected void writeCollectionOfCiProperty(Object value, PropertyDescriptor propertyDescriptor, CiWriter writer) {
        writer.ciReferences(((Collection<?>) value).stream()
                .map(ci -> ((ConfigurationItem) ci).getId()).collect(Collectors.toList()));
    }

    /**
     * Makes an item of the given type with the reader's id and reads its properties; properties
     * that the type does not have are refused.
     */
    public ConfigurationItem readCi(Type type, CiReader reader) {
        Descriptor descriptor = type.getDescriptor();
        ConfigurationItem ci = descriptor.newInstance(reader.getId());
        while (reader.hasMoreProperties()) {
            reader.moveIntoProperty();
            PropertyDescriptor pd = descriptor.getPropertyDescriptor(reader.getCurrentPropertyName());
            if (pd == null) {
                throw new IllegalArgumentException("Type " + type + " has no property " + reader.getCurrentPropertyName());
            }
            switch (pd.getKind()) {
                case BOOLEAN:
                    pd.set(ci, Boolean.valueOf(reader.getStringValue()));
                    break;
                case INTEGER:
                    pd.set(ci, Integer.valueOf(reader.getStringValue()));
                    break;
                case STRING:
                    readStringProperty(ci, pd, reader);
                    break;
                case ENUM:
                    pd.set(ci, enumValue(pd.getValueClass(), reader.getStringValue()));
                    break;
                case DATE:
                    pd.set(ci, DatatypeConverter.parseDateTime(reader.getStringValue()).getTime());
                    break;
                case CI:
                    readCiProperty(ci, pd, reader);
                    break;
                case SET_OF_STRING:
                case LIST_OF_STRING:
                    readCollectionOfStringProperty(ci, pd, reader);
                    break;
                case SET_OF_CI:
                case LIST_OF_CI:
                    readCollectionOfCiProperty(ci, pd, reader);
                    break;
                case MAP_STRING_STRING:
                    readMapStringStringProperty(ci, pd, reader);
                    break;
                default:
                    throw new IllegalStateException("Unsupported kind " + pd.getKind());
            }
            reader.moveOutOfProperty();
        }
        return ci;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object enumValue(Class<?> enumClass, String name) {
        return Enum.valueOf((Class<Enum>) enumClass, name);
    }

    protected void readStringProperty(ConfigurationItem configurationItem, PropertyDescriptor propertyDescriptor, CiReader reader) {
        propertyDescriptor.set(configurationItem, reader.getStringValue());
    }

    protected void readCollectionOfStringProperty(ConfigurationItem configurationItem, PropertyDescriptor propertyDescriptor, CiReader reader) {
        List<String> values = reader.getStringValues();
        propertyDescriptor.set(configurationItem, propertyDescriptor.getKind() == PropertyKind.SET_OF_STRING ? new LinkedHashSet<>(values) : new ArrayList<>(values));
    }

    protected void readMapStringStringProperty(ConfigurationItem configurationItem, PropertyDescriptor propertyDescriptor, CiReader reader) {
        propertyDescriptor.set(configurationItem, new LinkedHashMap<>(reader.getStringMap()));
    }

    protected void readCiProperty(ConfigurationItem configurationItem, PropertyDescriptor propertyDescriptor, CiReader reader) {
        propertyDescriptor.set(configurationItem, reference(propertyDescriptor, reader.getCiReference()));
    }

    protected void readCollectionOfCiProperty(ConfigurationItem configurationItem, PropertyDescriptor propertyDescriptor, CiReader reader) {
        List<ConfigurationItem> references = reader.getCiReferences().stream()
                .map(id -> reference(propertyDescriptor, id)).collect(Collectors.toList());
        propertyDescriptor.set(configurationItem, propertyDescriptor.getKind() == PropertyKind.SET_OF_CI ? new LinkedHashSet<>(references) : references);
    }

    /**
     * An item of the property's declared type that carries only the referenced id.
     */
    @SuppressWarnings("unchecked")
    private static ConfigurationItem reference(PropertyDescriptor propertyDescriptor, String id) {
        return DescriptorRegistry.getDescriptor(Type.valueOf((Class<? extends ConfigurationItem>) propertyDescriptor.getValueClass())).newInstance(id);
    }
}
