/*
 * Small stand-in for the maker's type-system library: only what this project calls.
 */
package com.torrotro.xltype.serialization;

import java.util.Collection;
import java.util.Map;

/**
 * Writes one configuration item in some format, property by property.
 */
public interface CiWriter {
    void id(String id);

    void startProperty(String name);

    void endProperty();

    void valueAsString(String value);

    void valuesAsStrings(Collection<?> values);

    void mapAsStrings(Map<?, ?> map);

    void ciReference(String id);

    void ciReferences(Collection<String> ids);
}
