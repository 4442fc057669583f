/*
 * Small stand-in for the maker's type-system library: only what this project calls.
 */
package com.torrotro.xltype.serialization;

import java.util.List;
import java.util.Map;

/**
 * Reads one configuration item in some format, property by property.
 */
public interface CiReader {
    String getId();

    boolean hasMoreProperties();

    void moveIntoProperty();

    String getCurrentPropertyName();

    void moveOutOfProperty();

    String getStringValue();

    List<String> getStringValues();

    Map<String, String> getStringMap();

    String getCiReference();

    List<String> getCiReferences();
}
