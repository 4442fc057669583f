/*
 * Round-trips configuration items through XStream with PasswordEncryptingCiConverter wrapped in
 * XStreamCiConverter. It checks that secrets never appear in clear text in the XML and come back
 * decrypted and flagged secret. A random keystore is generated once in a temp dir before XStream
 * is set up. The second test encrypts a value with PasswordEncrypter.getInstance and expects the
 * converter to read it, so both tests depend on that keystore's key.
 */
package com.torrotro.deployit.core.xml;

import com.thoughtworks.xstream.XStream;
import com.torrotro.deployit.TestItems.Host;
import com.torrotro.deployit.core.MapStringStringView;
import com.torrotro.deployit.core.SetOfStringView;
import com.torrotro.deployit.core.StringValue;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.EncryptedDictionary;
import com.torrotro.deployit.util.DeployitKeyStore;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.xltype.serialization.xstream.XStreamCiConverter;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.torrotro.deployit.TestItems.host;
import static org.junit.jupiter.api.Assertions.*;

class PasswordEncryptingCiConverterTest {

    @TempDir
    static File conf;
    private static XStream xStream;

    @BeforeAll
    static void setUp() {
        DeployitKeyStore.generateRandomKeyStore(conf, "secret");
        xStream = new XStream();
        xStream.registerConverter(new XStreamCiConverter(new PasswordEncryptingCiConverter()));
        // XStream's security framework rejects types that are not explicitly allowed; this call
        // allows ConfigurationItem and its subclasses to be read back.
        xStream.allowTypeHierarchy(ConfigurationItem.class);
    }

    @Test
    void writesPasswordsEncryptedAndReadsThemBackDecrypted() {
        Host item = host("Infrastructure/a", "10.0.0.1");
        item.password = "topsecret1";
        // 86400000 ms is one day after the epoch, so the date round-trip is checked against a
        // fixed instant.
        item.created = new Date(86400000L);
        item.enabled = true;
        item.mode = com.torrotro.deployit.TestItems.Mode.PASSIVE;
        item.parent = host("Infrastructure/p", "x");
        item.backups.add(host("Infrastructure/b1", "y"));
        // A backup with a null id is left out: both the XML and the list read back hold only
        // Infrastructure/b1.
        item.backups.add(host(null, "z"));
        item.peers.add(host("Infrastructure/q", "y"));
        item.tags = new SetOfStringView(new LinkedHashSet<>(List.of(new StringValue("web", false), new StringValue("topsecret2", true))));
        // This entry is not flagged secret, but credentials is a password property, so it reads
        // back flagged true.
        item.credentials = new MapStringStringView(new HashMap<>(Map.of("root", new StringValue("topsecret3", false))));

        String xml = xStream.toXML(item);
        assertFalse(xml.contains("topsecret"), xml);
        // Item references are written as ci elements with a ref attribute.
        assertTrue(xml.contains("<backups>\n    <ci ref=\"Infrastructure/b1\"/>\n  </backups>"), xml);

        Host read = (Host) xStream.fromXML(xml);
        assertEquals("Infrastructure/a", read.getId());
        assertEquals("topsecret1", read.password);
        assertEquals("10.0.0.1", read.address);
        assertEquals(item.created, read.created);
        assertTrue(read.enabled);
        assertEquals(item.mode, read.mode);
        assertEquals("Infrastructure/p", read.parent.getId());
        // The reference is read back as an item of the declared Host type that carries the id.
        assertEquals(Host.class, read.parent.getClass());
        assertEquals(List.of("Infrastructure/b1"), read.backups.stream().map(ConfigurationItem::getId).toList());
        assertEquals("Infrastructure/q", read.peers.iterator().next().getId());
        assertEquals(Set.of(new StringValue("web", false), new StringValue("topsecret2", true)), ((SetOfStringView) read.tags).getWrapped());
        assertEquals(new StringValue("topsecret3", true), ((MapStringStringView) read.credentials).getWrapped().get("root"));
        assertTrue(read.secrets.isEmpty());
    }

    @Test
    void encryptedDictionaryEntriesComeBackSecret() {
        // Builds the XML by hand under the name XStream's mapper gives EncryptedDictionary, with
        // user in plain text and pass already encrypted.
        String plain = "<" + xStream.getMapper().serializedClass(EncryptedDictionary.class) + " id=\"Environments/dict\">"
                + "<entries><entry key=\"user\">admin</entry><entry key=\"pass\">" + PasswordEncrypter.getInstance().encrypt("pw")
                + "</entry></entries></" + xStream.getMapper().serializedClass(EncryptedDictionary.class) + ">";
        EncryptedDictionary dictionary = (EncryptedDictionary) xStream.fromXML(plain);
        // The entries are read through the type's property descriptor, and both come back as
        // secret StringValues, the plain one included.
        Map<?, ?> entries = (Map<?, ?>) dictionary.getType().getDescriptor().getPropertyDescriptor("entries").get(dictionary);
        assertEquals(Map.of("user", new StringValue("admin", true), "pass", new StringValue("pw", true)), ((MapStringStringView) entries).getWrapped());

        String written = xStream.toXML(dictionary);
        // Once read, both entries are encrypted on writing, including the one that arrived in
        // clear text.
        assertFalse(written.contains(">admin<"), written);
        assertFalse(written.contains(">pw<"), written);
    }
}
