/*
 * Checks that Comparator builds a table of rows keyed by property, with one column per item and
 * the reference first, and that it refuses items of another type. Map properties expand into one
 * row per key, and the hidden property is left out. Passwords and secret values are masked, and
 * the items themselves stay unchanged.
 */
package com.torrotro.deployit.service.comparison;

import com.torrotro.deployit.TestItems.Host;
import com.torrotro.deployit.TestItems.Other;
import com.torrotro.deployit.core.MapStringStringView;
import com.torrotro.deployit.core.StringValue;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jakarta.xml.bind.DatatypeConverter;

import org.junit.jupiter.api.Test;

import static com.torrotro.deployit.TestItems.host;
import static org.junit.jupiter.api.Assertions.*;

class ComparatorTest {

    @Test
    void comparesItemsColumnByColumnWithPasswordsMasked() {
        Host reference = host("Infrastructure/a", "10.0.0.1");
        reference.password = "pw";
        reference.internal = "hidden";
        reference.tags.addAll(Set.of("web", "db"));
        reference.secrets.add("s1");
        reference.peers.add(host("Infrastructure/peer", "x"));
        reference.env.putAll(Map.of("B", "2", "A", "1"));
        reference.credentials.put("root", "toor");
        reference.created = new GregorianCalendar(2020, Calendar.JANUARY, 2).getTime();
        Host other = host("Infrastructure/b", "10.0.0.2");
        other.parent = reference;
        other.port = 22;
        other.credentials = new MapStringStringView(new HashMap<>(Map.of("root", new StringValue("toor", true))));
        other.env = new MapStringStringView(new HashMap<>(Map.of("A", new StringValue("s", true))));

        // The rows come back in a fixed key order: id and type first, then the properties in
        // declaration order without internal, with env A before env B and the credentials row
        // last.
        Map<String, List<String>> rows = new Comparator().compare(reference, List.of(other));

        assertEquals(Arrays.asList("id", "type", "address", "password", "port", "enabled", "mode", "created", "parent",
                "tags", "secrets", "peers", "backups", "env: A", "env: B", "credentials: root"), new ArrayList<>(rows.keySet()));
        assertEquals(List.of("Infrastructure/a", "Infrastructure/b"), rows.get("id"));
        assertEquals(List.of(Host.class.getName(), Host.class.getName()), rows.get("type"));
        assertEquals(List.of("********", "********"), rows.get("password"));
        // An unset int shows as "0".
        assertEquals(List.of("0", "22"), rows.get("port"));
        // A missing reference stays null rather than becoming an empty string, which is why
        // Arrays.asList is used here.
        assertEquals(Arrays.asList(null, "Infrastructure/a"), rows.get("parent"));
        // Set values are joined with commas, here "db,web", and an empty collection gives "".
        assertEquals(List.of("db,web", ""), rows.get("tags"));
        assertEquals(List.of("********", "********"), rows.get("secrets"));
        assertEquals(List.of("Infrastructure/peer", ""), rows.get("peers"));
        // A secret StringValue is masked even though env is not a password property; a key absent
        // from an item gives "".
        assertEquals(List.of("1", "********"), rows.get("env: A"));
        assertEquals(List.of("2", ""), rows.get("env: B"));
        assertEquals(List.of("********", "********"), rows.get("credentials: root"));
        // Dates are rendered as XML Schema dateTime, which is matched here with DatatypeConverter.
        assertEquals(DatatypeConverter.printDateTime(new GregorianCalendar(2020, Calendar.JANUARY, 2)), rows.get("created").get(0));

        // Masking the values for the table must not change the items' own maps.
        assertEquals(Map.of("root", "toor"), reference.credentials);
        assertEquals(Map.of("root", "toor"), other.credentials);
    }

    @Test
    void refusesItemsOfAnotherType() {
        Other other = new Other();
        other.setId("Infrastructure/other");
        List<ConfigurationItem> others = List.of(other);
        // Other is not a Host, so compare throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new Comparator().compare(host("Infrastructure/a", "x"), others));
    }
}
