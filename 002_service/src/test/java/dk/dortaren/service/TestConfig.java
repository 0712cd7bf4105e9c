/*
 * Config for tests that lets a test override single properties in memory on top of the loaded
 * file. getPropertyAndValidate checks the override map first and falls back to ClientConfig, and
 * reset drops all overrides.
 */
package dk.dortaren.service;

import java.util.HashMap;
import java.util.Map;

/**
 * Allows forcing values in the config
 */
public class TestConfig extends ClientConfig {
    /**
     * Keyed by property name; a stored null counts as no override.
     */
    private Map<String, String> cheatMap = new HashMap<>();

    public TestConfig(String name) {
        super(name);
    }

    public TestConfig(String name, String filePath) {
        super(name, filePath);
    }

    public TestConfig set(String key, String value) {
        cheatMap.put(key, value);
        return this;
    }
    
    /**
     * Stores the value under key.toString(), so lookups must use that same string form.
     */
    public TestConfig set(RequiredClientKey key, String value) {
        set(key.toString(), value);
        return this;
    }

    public TestConfig reset() {
        cheatMap.clear();
        return this;
    }

    @Override
    protected String getPropertyAndValidate(String key) {
        String value =cheatMap.get(key);
        if (value != null) {
            return value;
        }

        return super.getPropertyAndValidate(key);
    }

}
