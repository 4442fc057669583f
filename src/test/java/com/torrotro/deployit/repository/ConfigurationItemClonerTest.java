/*
 * Checks that ConfigurationItemCloner.cloneShallow produces a new item of the same runtime class
 * with the same id and equal property values. Referenced items are shared with the source.
 * Collections, including the StringValue views, are new containers that keep their view type and
 * secret flags, so changing the copy's collections leaves the source untouched.
 */
package com.torrotro.deployit.repository;

import com.torrotro.deployit.TestItems.Host;
import com.torrotro.deployit.TestItems.Mode;
import com.torrotro.deployit.TestItems.Server;
import com.torrotro.deployit.core.ListOfStringView;
import com.torrotro.deployit.core.MapStringStringView;
import com.torrotro.deployit.core.SetOfStringView;
import com.torrotro.deployit.core.StringValue;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import static com.torrotro.deployit.TestItems.host;
import static org.junit.jupiter.api.Assertions.*;

class ConfigurationItemClonerTest {

    @Test
    void cloneCopiesEveryPropertyIntoNewContainers() {
        Server source = new Server();
        source.setId("Infrastructure/server");
        source.os = "linux";
        source.address = "10.0.0.1";
        source.password = "pw";
        source.port = 22;
        source.enabled = true;
        source.mode = Mode.ACTIVE;
        source.created = new Date(0);
        source.parent = host("Infrastructure/parent", "p");
        source.peers.add(host("Infrastructure/peer", "q"));
        source.backups.add(host("Infrastructure/backup", "r"));
        source.tags = new SetOfStringView(new LinkedHashSet<>(Set.of(new StringValue("web", false))));
        source.secrets = new ListOfStringView(new ArrayList<>(List.of(new StringValue("s1", true))));
        source.credentials = new MapStringStringView(new HashMap<>(Map.of("root", new StringValue("toor", true))));
        source.env.put("PATH", "/bin");

        Server copy = ConfigurationItemCloner.cloneShallow(source);

        assertNotSame(source, copy);
        assertEquals(Server.class, copy.getClass());
        assertEquals(source.getId(), copy.getId());
        // Compares each property the type descriptor lists through its getter, using the property
        // name as the failure message.
        for (PropertyDescriptor pd : source.getType().getDescriptor().getPropertyDescriptors()) {
            assertEquals(pd.get(source), pd.get(copy), pd.getName());
        }
        // References are shallow: the copy holds the same parent and peer instances, not copies of
        // them.
        assertSame(source.parent, copy.parent);
        assertSame(source.peers.iterator().next(), copy.peers.iterator().next());
        assertInstanceOf(SetOfStringView.class, copy.tags);
        assertEquals(Set.of(new StringValue("web", false)), ((SetOfStringView) copy.tags).getWrapped());
        assertEquals(List.of(new StringValue("s1", true)), ((ListOfStringView) copy.secrets).getWrapped());
        assertEquals(new StringValue("toor", true), ((MapStringStringView) copy.credentials).getWrapped().get("root"));

        // Changing every collection of the copy must leave the source's collections as they were.
        copy.tags.add("db");
        copy.secrets.add("s2");
        copy.credentials.put("admin", "x");
        copy.env.put("HOME", "/root");
        copy.peers.clear();
        copy.backups.clear();
        // The views present their plain strings, so they compare equal to ordinary sets, lists and
        // maps.
        assertEquals(Set.of("web"), source.tags);
        assertEquals(List.of("s1"), source.secrets);
        assertEquals(Map.of("root", "toor"), source.credentials);
        assertEquals(Map.of("PATH", "/bin"), source.env);
        // peers and backups were cleared on the copy only.
        assertEquals(1, source.peers.size());
        assertEquals(1, source.backups.size());
    }
}
