/*
 * Declares configuration item types for the tests. Host carries one @Property field of each kind
 * the code under test handles, Server extends it with one more field, and Other is an unrelated
 * item type. host builds a Host with only an id and an address.
 */
package com.torrotro.deployit;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Property;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Item types that the tests declare, one property of each kind.
 */
public class TestItems {

    public enum Mode { ACTIVE, PASSIVE }

    public static class Host extends ConfigurationItem {
        @Property public String address;
        /**
         * password = true on a String, on a List (secrets) and on a Map (credentials) marks values
         * that the formatter, converter and comparator tests expect hidden.
         */
        @Property(password = true) public String password;
        @Property public int port;
        @Property public boolean enabled;
        @Property public Mode mode;
        @Property public Date created;
        /**
         * hidden = true keeps this field out of the comparison rows.
         */
        @Property(hidden = true) public String internal;
        @Property public Host parent;
        /**
         * Collections start empty and mutable, so tests can add to them or replace them with
         * string views.
         */
        @Property public Set<String> tags = new HashSet<>();
        @Property(password = true) public List<String> secrets = new ArrayList<>();
        @Property public Set<Host> peers = new HashSet<>();
        @Property public List<Host> backups = new ArrayList<>();
        @Property public Map<String, String> env = new HashMap<>();
        @Property(password = true) public Map<String, String> credentials = new HashMap<>();
    }

    public static class Server extends Host {
        @Property public String os;
    }

    public static class Other extends ConfigurationItem {
    }

    public static Host host(String id, String address) {
        Host host = new Host();
        host.setId(id);
        host.address = address;
        return host;
    }
}
