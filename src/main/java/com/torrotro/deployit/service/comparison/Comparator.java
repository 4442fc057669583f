/*
 * Builds a side-by-side table of one reference configuration item and other items of the same
 * type. Each row key maps to a list of strings with one column per item, and the reference sits in
 * column 0. Rows come from id, type and each non-hidden property of the reference type's
 * descriptor. Collections become sorted comma-joined strings, maps split into one row per entry
 * key, and password values are masked. ComputingLinkedMap creates rows on demand filled with "",
 * so an item that lacks a row keeps "" in its column.
 */
package com.torrotro.deployit.service.comparison;

import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.core.AbstractStringView;
import com.torrotro.deployit.core.MapStringStringView;
import com.torrotro.deployit.core.StringValue;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import jakarta.xml.bind.DatatypeConverter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class Comparator {

    private static final String PASSWORD_OBFUSCATION = "********";

    public Map<String, List<String>> compare(ConfigurationItem reference, List<ConfigurationItem> entities) {
        final ComputingLinkedMap comparison = new ComputingLinkedMap(entities.size() + 1);
        // The type check covers every item before any row is written.
        checkCiTypes(reference.getType(), entities);
        final Descriptor descriptor = DescriptorRegistry.getDescriptor(reference.getType());
        int nrCi = 0;
        final List<ConfigurationItem> entitiesToCompare = new ArrayList<>();
        entitiesToCompare.add(reference);
        entitiesToCompare.addAll(entities);
        // nrCi is the column index: 0 for the reference, then the others in list order. For
        // example, comparing A with [B, C] fills columns 0, 1 and 2.
        for (ConfigurationItem compareEntity : entitiesToCompare) {
            writeFields(comparison, compareEntity, nrCi);
            writeProperties(comparison, compareEntity, descriptor, nrCi);
            nrCi++;
        }

        // Copies into a plain LinkedHashMap in the same row order, so callers don't get
        // ComputingLinkedMap's auto-creating get.
        LinkedHashMap<String, List<String>> retval = new LinkedHashMap<>();
        for (String k : comparison.keySet()) {
            retval.computeIfAbsent(k, key -> new ArrayList<>()).addAll(comparison.get(k));
        }
        return retval;
    }


    private void writeProperties(ComputingLinkedMap comparison, ConfigurationItem ci, Descriptor descriptor, int nrCi) {
        final Collection<PropertyDescriptor> nonHiddenDescriptors = descriptor.getPropertyDescriptors()
                .stream().filter(pd -> !pd.isHidden()).collect(Collectors.toList());
        for (PropertyDescriptor propertyDescriptor : nonHiddenDescriptors) {
            String key = propertyDescriptor.getName();
            Object value = propertyDescriptor.get(ci);
            switch (propertyDescriptor.getKind()) {
                case BOOLEAN:
                case INTEGER:
                case STRING:
                    // For a password boolean, integer or string, only the value is swapped, then
                    // control falls through to the shared toString write.
                    if (propertyDescriptor.isPassword()) {
                        value = PASSWORD_OBFUSCATION;
                    }
                case ENUM:
                case CI:
                    // A null value is stored as null, which differs from the "" that an unfilled
                    // cell holds.
                    comparison.put(key, value != null ? value.toString() : null, nrCi);
                    break;
                case DATE:
                    if (value != null) {
                        final Calendar cal = new GregorianCalendar();
                        cal.setTime((Date) propertyDescriptor.get(ci));
                        // Dates are written as xsd:dateTime text in the default time zone.
                        comparison.put(key, DatatypeConverter.printDateTime(cal), nrCi);
                    } else {
                        comparison.put(key, null, nrCi);
                    }
                    break;
                case LIST_OF_STRING:
                    // The cases fall through, so for a password list of strings or of items the
                    // set check below also applies and leaves a one-element set holding the mask.
                    if (propertyDescriptor.isPassword()) {
                        value = Collections.singletonList(PASSWORD_OBFUSCATION);
                    }
                case LIST_OF_CI:
                case SET_OF_STRING:
                    if (propertyDescriptor.isPassword()) {
                        value = Collections.singleton(PASSWORD_OBFUSCATION);
                    }
                case SET_OF_CI:
                    // Views are passed on as they are so handleCollectionOfString can read their
                    // StringValue entries. Other collections are turned into strings first.
                    if (value instanceof AbstractStringView) { // both types SetOfStringView and ListOfStringView
                        handleCollectionOfString(comparison, key, (Collection<String>) value, nrCi);

                    } else {
                        List<String> valueAsStrings = ((Collection<?>) value).stream()
                                .map(Object::toString)
                                .collect(Collectors.toList());
                        handleCollectionOfString(comparison, key, valueAsStrings, nrCi);
                    }
                    break;
                case MAP_STRING_STRING:
                    // Masking keeps the map keys, so each entry still gets its own row, but every
                    // value shows the mask.
                    if (propertyDescriptor.isPassword()) {
                        final Map<String, String> masked = new HashMap<>();
                        for (String string : ((Map<String, String>) value).keySet()) {
                            masked.put(string, PASSWORD_OBFUSCATION);
                        }
                        value = masked;
                    }
                    handleMap(comparison, key, (Map<String, String>) value, nrCi);
                    break;
                default:
                    throw new IllegalStateException("Should not end up here!");
            }
        }
    }


    /**
     * Writes one row per map key, named "property: key", in sorted key order. For example, a
     * property env with keys b and a yields "env: a" and then "env: b". A null map adds no rows.
     */
    private void handleMap(ComputingLinkedMap comparison, String key, Map<String, String> value, int nrCi) {
        if (value != null) {
            SortedSet<String> set = new TreeSet<>(value.keySet());
            if (value instanceof MapStringStringView) {
                final Map<String, StringValue> wrapped = ((MapStringStringView) value).getWrapped();
                for (String k : set) {
                    StringValue stringValue = wrapped.get(k);
                    // View entries are shown through toPublicFacingValue of the wrapped
                    // StringValue rather than through the map's own values.
                    comparison.put(key + ": " + k, stringValue.toPublicFacingValue(), nrCi);
                }
            } else {
                for (String k : set) {
                    comparison.put(key + ": " + k, value.get(k), nrCi);
                }
            }
        }
    }

    /**
     * Sorts the strings and joins them into one comma-separated cell, so differences in order
     * alone don't show; for example, [b, a] becomes "a,b". A null collection writes nothing and
     * leaves "" in the cell.
     */
    private void handleCollectionOfString(ComputingLinkedMap comparison, String key, Collection<String> value, int nrCi) {
        if (value != null) {
            List<String> list = new ArrayList<>(value);
            if (value instanceof AbstractStringView) {
                Collection<StringValue> wrapped = ((AbstractStringView<?>) value).getWrapped();
                list = wrapped.stream().map(StringValue::toPublicFacingValue).collect(Collectors.toList());
            }
            Collections.sort(list);
            comparison.put(key, String.join(",", list), nrCi);
        }
    }


    private void writeFields(ComputingLinkedMap comparison, ConfigurationItem entity, int nrCi) {
        comparison.put("id", entity.getId(), nrCi);
        comparison.put("type", entity.getType().toString(), nrCi);
    }

    private void checkCiTypes(Type referenceType, Iterable<ConfigurationItem> entities) {
        for (ConfigurationItem entity : entities) {
            Checks.checkArgument(entity.getType().equals(referenceType), "Not all configuration items are of type %s", referenceType);
        }
    }

    // Map that creates, on first access, a list with one empty slot per compared item.
    static class ComputingLinkedMap extends LinkedHashMap<String, List<String>> {

        /**
         * A template row of "", one per column. It is copied for each new key, so rows never share
         * a list.
         */
        private String[] emptyRow;

        public ComputingLinkedMap(int listSize) {
            emptyRow = new String[listSize];
            Arrays.fill(emptyRow, "");
        }

        @Override
        public List<String> get(Object key) {
            List<String> value = super.get(key);
            if (value == null) {
                value = new ArrayList<>(Arrays.asList(emptyRow));
                super.put((String) key, value);
            }
            return value;
        }

        /**
         * Replaces the cell at position. Doing remove and then add at the same index keeps the row
         * length fixed. The position must be below the column count given to the constructor.
         */
        public void put(String key, String value, int position) {
            final List<String> values = get(key);
            values.remove(position);
            values.add(position, value);
        }
    }
}
