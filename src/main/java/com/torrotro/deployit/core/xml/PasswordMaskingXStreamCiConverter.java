/*
 * Plugs a ConfigurationItemConverter into XStreamCiConverter that rewrites property values before
 * the parent writes them. In the three overridden writers a password property always comes out
 * masked. Otherwise collections and maps backed by the string views write each value's
 * public-facing form, which masks secret entries but keeps plain ones. Other values pass through,
 * except that a map is copied first.
 */
package com.torrotro.deployit.core.xml;

import com.torrotro.deployit.core.AbstractStringView;
import com.torrotro.deployit.core.MapStringStringView;
import com.torrotro.deployit.core.StringValue;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.xltype.serialization.CiWriter;
import com.torrotro.xltype.serialization.ConfigurationItemConverter;
import com.torrotro.xltype.serialization.xstream.XStreamCiConverter;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Writes configuration items with every password property, and every secret value of a string
 * view, shown only as a mask.
 */
public class PasswordMaskingXStreamCiConverter extends XStreamCiConverter {

    private static final String PASSWORD_OBFUSCATION = "********";

    public PasswordMaskingXStreamCiConverter() {
        super(new PasswordMaskingCiConverter());
    }

    private static class PasswordMaskingCiConverter extends ConfigurationItemConverter {

        @Override
        protected void writeStringProperty(Object value, PropertyDescriptor propertyDescriptor, CiWriter writer) {
            super.writeStringProperty(propertyDescriptor.isPassword() ? PASSWORD_OBFUSCATION : value, propertyDescriptor, writer);
        }

        @Override
        protected void writeCollectionOfStringProperty(Object value, PropertyDescriptor propertyDescriptor, CiWriter writer) {
            if (propertyDescriptor.isPassword()) {
                // A password collection collapses to a single mask element, which also hides how
                // many values it held.
                value = Collections.singletonList(PASSWORD_OBFUSCATION);
            } else if (value instanceof AbstractStringView) {
                value = ((AbstractStringView<?>) value).getWrapped().stream()
                        .map(StringValue::toPublicFacingValue).collect(Collectors.toList());
            }
            super.writeCollectionOfStringProperty(value, propertyDescriptor, writer);
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void writeMapStringStringProperty(Object value, PropertyDescriptor propertyDescriptor, CiWriter writer) {
            // The LinkedHashMap copy keeps the source map's entry order and leaves the item's own
            // map unchanged by the masking below.
            Map<String, String> masked = new LinkedHashMap<>();
            if (value instanceof MapStringStringView) {
                ((MapStringStringView) value).getWrapped().forEach((k, v) -> masked.put(k, v.toPublicFacingValue()));
            } else {
                // A map not wrapped in a view is copied as it is; its values are not checked to be
                // strings.
                masked.putAll((Map<String, String>) value);
            }
            if (propertyDescriptor.isPassword()) {
                // Runs after the copy, so even plain entries of a password map are masked, while
                // the keys stay visible.
                masked.replaceAll((k, v) -> PASSWORD_OBFUSCATION);
            }
            super.writeMapStringStringProperty(masked, propertyDescriptor, writer);
        }
    }
}
