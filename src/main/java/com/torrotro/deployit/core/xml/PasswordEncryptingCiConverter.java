/*
 * Writes and reads configuration items, handling properties marked as passwords so that they are
 * written encrypted and read back decrypted (single strings) or as encrypted views (collections
 * and maps). Each method overrides a per-kind hook of the base converter and hands any case it
 * does not handle back to the base class. On the write side, string views are unwrapped into plain
 * strings with StringValueConverter.valueToString. On the read side, raw strings become
 * StringValue objects through the shared converter and are wrapped in views. A single
 * PasswordEncrypter instance backs both directions.
 */
package com.torrotro.deployit.core.xml;

import com.torrotro.deployit.core.AbstractStringView;
import com.torrotro.deployit.core.ListOfStringView;
import com.torrotro.deployit.core.MapStringStringView;
import com.torrotro.deployit.core.SetOfStringView;
import com.torrotro.deployit.core.StringValue;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.EncryptedDictionary;
import com.torrotro.deployit.repository.StringValueConverter;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.xltype.serialization.CiReader;
import com.torrotro.xltype.serialization.CiWriter;
import com.torrotro.xltype.serialization.ConfigurationItemConverter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public class PasswordEncryptingCiConverter extends ConfigurationItemConverter {

    /**
     * Taken from PasswordEncrypter.getInstance() and also handed to the converter, so reading and
     * writing go through the same encrypter.
     */
    private final PasswordEncrypter passwordEncrypter;
    private final StringValueConverter converter;

    public PasswordEncryptingCiConverter() {
        super();
        passwordEncrypter = PasswordEncrypter.getInstance();
        converter = new StringValueConverter(passwordEncrypter);
        setWriteValidationMessages(true);
    }

    /**
     * Password strings skip the base writer: the value's toString() goes through ensureEncrypted
     * and is written as the raw string.
     */
    @Override
    protected void writeStringProperty(Object value, PropertyDescriptor propertyDescriptor, CiWriter writer) {
        if (propertyDescriptor.isPassword()) {
            writer.valueAsString(passwordEncrypter.ensureEncrypted(value.toString()));
        } else {
            super.writeStringProperty(value, propertyDescriptor, writer);
        }
    }

    @Override
    protected void writeCollectionOfStringProperty(Object value, PropertyDescriptor propertyDescriptor, CiWriter writer) {
        // Only AbstractStringView values are rewritten here; any other collection reaches the base
        // writer unchanged.
        if (value instanceof AbstractStringView) {

            // The view is encrypted before it is unwrapped, so password entries are already
            // encrypted StringValues when they are turned into strings below.
            if (propertyDescriptor.isPassword()) {
                value = ((AbstractStringView) value).encrypt();
            }

            // Each wrapped StringValue becomes a plain string through valueToString with the flag
            // set to true, giving the base writer an ordinary list.
            Collection<StringValue> wrapped = ((AbstractStringView) value).getWrapped();
            value = wrapped.stream()
                    .map(v -> StringValueConverter.valueToString(passwordEncrypter, true).apply(v))
                    .collect(Collectors.toList());
        }

        super.writeCollectionOfStringProperty(value, propertyDescriptor, writer);
    }

    @Override
    protected void writeMapStringStringProperty(Object value, PropertyDescriptor propertyDescriptor, CiWriter writer) {
        if (value instanceof MapStringStringView) {

            // As with collections, the view is encrypted before unwrapping; keys stay as they are
            // and only values are converted.
            if (propertyDescriptor.isPassword()) {
                value = ((MapStringStringView) value).encrypt();
            }

            Map<String, StringValue> wrapped = ((MapStringStringView) value).getWrapped();
            value = wrapped.entrySet().stream()
                    .collect(Collectors.toMap(Map.Entry::getKey,
                            e -> StringValueConverter.valueToString(passwordEncrypter, true).apply(e.getValue())));
        }

        super.writeMapStringStringProperty(value, propertyDescriptor, writer);
    }

    @SuppressWarnings("unchecked")
    protected void writeCollectionOfCiProperty(Object value, PropertyDescriptor propertyDescriptor, CiWriter writer) {
        Collection<ConfigurationItem> cis = (Collection<ConfigurationItem>) value;
        // CIs whose id is null are dropped, so three items with one missing id produce just two
        // references.
        Collection<String> ids = cis.stream().map(ConfigurationItem::getId)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        writer.ciReferences(ids);
    }

    /**
     * Password strings are passed through ensureDecrypted before being set, so the item holds the
     * decrypted string.
     */
    @Override
    protected void readStringProperty(ConfigurationItem configurationItem, PropertyDescriptor propertyDescriptor, CiReader reader) {
        if (propertyDescriptor.isPassword()) {
            propertyDescriptor.set(configurationItem, passwordEncrypter.ensureDecrypted(reader.getStringValue()));
        } else {
            super.readStringProperty(configurationItem, propertyDescriptor, reader);
        }
    }

    protected void readCollectionOfStringProperty(ConfigurationItem configurationItem, PropertyDescriptor propertyDescriptor, CiReader reader) {
        Object view;
        // SET_OF_STRING reads into a LinkedHashSet, which keeps reading order and stores values
        // that are equal under StringValue's equals only once. Every other kind reads into an
        // ArrayList, which keeps duplicates.
        if (propertyDescriptor.getKind() == PropertyKind.SET_OF_STRING) {
            view = new SetOfStringView(readConverted(reader, new LinkedHashSet<>()));
        } else {
            view = new ListOfStringView(readConverted(reader, new ArrayList<>()));
        }

        // Collection views for password properties are encrypted after reading, in contrast to
        // single strings, which are decrypted.
        if (propertyDescriptor.isPassword()) {
            view = ((AbstractStringView) view).encrypt();
        }

        propertyDescriptor.set(configurationItem, view);
    }

    /**
     * Fills the given collection in reader order and returns it, so the caller chooses the
     * collection type.
     */
    private <T extends Collection<StringValue>> T readConverted(CiReader reader, T convertedStrings) {
        List<String> rawStrings = reader.getStringValues();
        for (String string : rawStrings) {
            convertedStrings.add(converter.convert(string));
        }
        return convertedStrings;
    }


    protected void readMapStringStringProperty(ConfigurationItem configurationItem, PropertyDescriptor propertyDescriptor, CiReader reader) {
        // A HashMap does not keep the order of entries from the reader.
        Map<String, StringValue> map = new HashMap<>();
        // The test is equality with EncryptedDictionary's type, so only items of exactly that type
        // set the flag for each value's conversion.
        boolean encrypt = configurationItem.getType().equals(Type.valueOf(EncryptedDictionary.class));

        for (Map.Entry<String, String> entry : reader.getStringMap().entrySet()) {
            map.put(entry.getKey(), converter.convert(entry.getValue(), encrypt));
        }

        MapStringStringView value = new MapStringStringView(map);
        // The password flag encrypts the whole view on its own, separately from the dictionary
        // flag used above.
        if (propertyDescriptor.isPassword()) {
            value = value.encrypt();
        }

        propertyDescriptor.set(configurationItem, value);
    }
}
