/*
 * Checks that CiFormatter renders a Host as XML with plain properties in clear text, references as
 * ref attributes, and every secret replaced by eight asterisks.
 */
package com.torrotro.deployit.audit;

import com.torrotro.deployit.TestItems.Host;
import com.torrotro.deployit.core.MapStringStringView;
import com.torrotro.deployit.core.SetOfStringView;
import com.torrotro.deployit.core.StringValue;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static com.torrotro.deployit.TestItems.host;
import static org.junit.jupiter.api.Assertions.*;

class CiFormatterTest {

    @Test
    void formatsItemWithPasswordsAndSecretsMasked() {
        Host item = host("Infrastructure/a", "10.0.0.1");
        item.password = "topsecret1";
        item.port = 22;
        item.secrets.addAll(List.of("topsecret2", "topsecret3"));
        item.credentials.put("root", "topsecret4");
        // StringValues flagged secret inside string views are masked entry by entry, even on
        // properties not marked as passwords.
        item.tags = new SetOfStringView(new LinkedHashSet<>(List.of(new StringValue("web", false), new StringValue("topsecret5", true))));
        item.env = new MapStringStringView(new HashMap<>(Map.of("TOKEN", new StringValue("topsecret6", true), "PATH", new StringValue("/bin", false))));
        item.parent = host("Infrastructure/p", "x");

        String xml = new CiFormatter().format(item);

        // The substring "topsecret" must not appear anywhere, however the value was marked.
        assertFalse(xml.contains("topsecret"), xml);
        assertTrue(xml.contains("id=\"Infrastructure/a\""), xml);
        assertTrue(xml.contains("<address>10.0.0.1</address>"), xml);
        assertTrue(xml.contains("<port>22</port>"), xml);
        assertTrue(xml.contains("<password>********</password>"), xml);
        // The two secrets of a password list show up as a single masked value.
        assertTrue(xml.contains("<secrets>\n    <value>********</value>\n  </secrets>"), xml);
        // Each entry of a password map keeps its key while its value is masked.
        assertTrue(xml.contains("<entry key=\"root\">********</entry>"), xml);
        assertTrue(xml.contains("<value>web</value>"), xml);
        assertTrue(xml.contains("<entry key=\"TOKEN\">********</entry>"), xml);
        assertTrue(xml.contains("<entry key=\"PATH\">/bin</entry>"), xml);
        // A referenced item is written only by its id.
        assertTrue(xml.contains("<parent ref=\"Infrastructure/p\"/>"), xml);
    }
}
