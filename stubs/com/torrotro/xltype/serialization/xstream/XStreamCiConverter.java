/*
 * Small stand-in for the maker's type-system library: only what this project calls.
 */
package com.torrotro.xltype.serialization.xstream;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.xltype.serialization.CiReader;
import com.torrotro.xltype.serialization.CiWriter;
import com.torrotro.xltype.serialization.ConfigurationItemConverter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * XStream converter for configuration items: runs the given ConfigurationItemConverter over
 * XStream's own reader and writer. The id is an attribute, each property an element; values of a
 * collection are value elements, map entries entry elements with a key attribute, and references
 * carry the id in a ref attribute.
 */
public class XStreamCiConverter implements Converter {

    private final ConfigurationItemConverter converter;

    public XStreamCiConverter(ConfigurationItemConverter converter) {
        this.converter = converter;
    }

    @Override
    @SuppressWarnings("rawtypes")
    public boolean canConvert(Class type) {
        return type != null && ConfigurationItem.class.isAssignableFrom(type);
    }

    @Override
    public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
        converter.writeCi((ConfigurationItem) source, new XmlCiWriter(writer));
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        return converter.readCi(Type.valueOf((Class<? extends ConfigurationItem>) context.getRequiredType()), new XmlCiReader(reader));
    }

    private static class XmlCiWriter implements CiWriter {
        private final HierarchicalStreamWriter writer;

        XmlCiWriter(HierarchicalStreamWriter writer) {
            this.writer = writer;
        }

        @Override
        public void id(String id) {
            writer.addAttribute("id", id);
        }

        @Override
        public void startProperty(String name) {
            writer.startNode(name);
        }

        @Override
        public void endProperty() {
            writer.endNode();
        }

        @Override
        public void valueAsString(String value) {
            writer.setValue(value);
        }

        @Override
        public void valuesAsStrings(Collection<?> values) {
            for (Object value : values) {
                writer.startNode("value");
                writer.setValue(String.valueOf(value));
                writer.endNode();
            }
        }

        @Override
        public void mapAsStrings(Map<?, ?> map) {
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                writer.startNode("entry");
                writer.addAttribute("key", String.valueOf(entry.getKey()));
                writer.setValue(String.valueOf(entry.getValue()));
                writer.endNode();
            }
        }

        @Override
        public void ciReference(String id) {
            writer.addAttribute("ref", id);
        }

        @Override
        public void ciReferences(Collection<String> ids) {
            for (String id : ids) {
                writer.startNode("ci");
                writer.addAttribute("ref", id);
                writer.endNode();
            }
        }
    }

    private static class XmlCiReader implements CiReader {
        private final HierarchicalStreamReader reader;

        XmlCiReader(HierarchicalStreamReader reader) {
            this.reader = reader;
        }

        @Override
        public String getId() {
            return reader.getAttribute("id");
        }

        @Override
        public boolean hasMoreProperties() {
            return reader.hasMoreChildren();
        }

        @Override
        public void moveIntoProperty() {
            reader.moveDown();
        }

        @Override
        public String getCurrentPropertyName() {
            return reader.getNodeName();
        }

        @Override
        public void moveOutOfProperty() {
            reader.moveUp();
        }

        @Override
        public String getStringValue() {
            return reader.getValue();
        }

        @Override
        public List<String> getStringValues() {
            return children(null);
        }

        @Override
        public Map<String, String> getStringMap() {
            Map<String, String> map = new LinkedHashMap<>();
            while (reader.hasMoreChildren()) {
                reader.moveDown();
                map.put(reader.getAttribute("key"), reader.getValue());
                reader.moveUp();
            }
            return map;
        }

        @Override
        public String getCiReference() {
            return reader.getAttribute("ref");
        }

        @Override
        public List<String> getCiReferences() {
            return children("ref");
        }

        /**
         * The given attribute of each child element, or its text where no attribute is named.
         */
        private List<String> children(String attribute) {
            List<String> values = new ArrayList<>();
            while (reader.hasMoreChildren()) {
                reader.moveDown();
                values.add(attribute == null ? reader.getValue() : reader.getAttribute(attribute));
                reader.moveUp();
            }
            return values;
        }
    }
}
