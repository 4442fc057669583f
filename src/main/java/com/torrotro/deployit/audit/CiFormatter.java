/*
 * Serializes a configuration item to XML with XStream. The XStream is set up once per instance
 * with a password-masking item converter, a converter for collections of configuration items and a
 * marshalling strategy built with relative XPath references.
 */
package com.torrotro.deployit.audit;

import com.thoughtworks.xstream.XStream;
import com.torrotro.deployit.core.xml.PasswordMaskingXStreamCiConverter;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.xltype.serialization.xstream.ConfigurationItemCollectionConverter;
import com.torrotro.xltype.serialization.xstream.ConfigurationItemMarshallingStrategy;

public class CiFormatter {

    private final XStream xStream;

    public CiFormatter() {
        xStream = new XStream();
        xStream.registerConverter(new PasswordMaskingXStreamCiConverter());
        xStream.registerConverter(new ConfigurationItemCollectionConverter(xStream.getMapper()));
        xStream.setMarshallingStrategy(new ConfigurationItemMarshallingStrategy(XStream.XPATH_RELATIVE_REFERENCES));
    }

    /**
     * Each call reuses the shared XStream set up in the constructor.
     */
    public String format(ConfigurationItem ci) {
        return xStream.toXML(ci);
    }
}
