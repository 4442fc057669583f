package com.torrotro.deployit.plugin.api.udm;

import java.util.HashMap;
import java.util.Map;

/**
 * A dictionary whose entries are all kept as secret values.
 */
public class EncryptedDictionary extends ConfigurationItem {

    @Property
    private Map<String, String> entries = new HashMap<>();
}
