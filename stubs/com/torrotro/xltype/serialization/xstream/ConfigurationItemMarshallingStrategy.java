/*
 * Small stand-in for the maker's type-system library: only what this project calls.
 */
package com.torrotro.xltype.serialization.xstream;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.core.ReferenceByXPathMarshallingStrategy;

/**
 * XStream's own XPath reference marshalling for XStream's mode constant
 * XPATH_RELATIVE_REFERENCES or XPATH_ABSOLUTE_REFERENCES.
 */
public class ConfigurationItemMarshallingStrategy extends ReferenceByXPathMarshallingStrategy {

    public ConfigurationItemMarshallingStrategy(int mode) {
        super(relativity(mode));
    }

    private static int relativity(int mode) {
        switch (mode) {
            case XStream.XPATH_RELATIVE_REFERENCES:
                return RELATIVE;
            case XStream.XPATH_ABSOLUTE_REFERENCES:
                return ABSOLUTE;
            default:
                throw new IllegalArgumentException("Unsupported XStream mode " + mode);
        }
    }
}
