/*
 * Small stand-in for the maker's type-system library: only what this project calls.
 */
package com.torrotro.xltype.serialization.xstream;

import com.thoughtworks.xstream.converters.collections.CollectionConverter;
import com.thoughtworks.xstream.mapper.Mapper;

/**
 * Writes a collection element by element, so that each configuration item in it goes through the
 * registered item converter, and reads it back; XStream's collection converter does the work.
 */
public class ConfigurationItemCollectionConverter extends CollectionConverter {

    public ConfigurationItemCollectionConverter(Mapper mapper) {
        super(mapper);
    }
}
