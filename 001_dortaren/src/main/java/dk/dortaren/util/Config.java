/*
 * Loads a UTF-8 properties file named by the subclass on the first lookup and serves its values,
 * checking keys registered as required on every lookup. The file is read once, under
 * double-checked locking on the volatile properties field, and kept for the object's life, so
 * later edits to the file are not seen. Subclasses set name, register keys with addRequiredKeys
 * and supply getConfigFile. getRelativeFile resolves a value against the config file's folder.
 */
package dk.dortaren.util;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * A UTF-8 properties file, loaded on first lookup; required keys are checked on lookup.
 */
public abstract class Config implements ConfigInterface {
    public enum DataType { STRING, INTEGER, BOOLEAN }

    /** Used in messages; subclasses set it. */
    protected String name;
    /**
     * Maps each key to its expected type; a later RequiredKey with the same key replaces the type.
     */
    private final Map<String, DataType> requiredKeys = new HashMap<>();
    /**
     * Volatile, so a thread that sees it non-null also sees the fully loaded Properties.
     */
    private volatile Properties properties;

    protected void addRequiredKeys(Set<RequiredKey> keys) {
        for (RequiredKey key : keys) {
            requiredKeys.put(key.getKey(), key.getDataType());
        }
    }

    public abstract File getConfigFile();

    @Override
    public String getProperty(String key) {
        return getPropertyAndValidate(key);
    }

    protected String getPropertyAndValidate(String key) {
        String value = load().getProperty(key);
        // A key not registered as required skips every check and may come back null.
        DataType type = requiredKeys.get(key);
        if (type == null) {
            return value;
        }
        // A blank value counts the same as a missing one.
        if (value == null || value.trim().isEmpty()) {
            throw new ConfigException(name + ": Required key " + key + " is missing");
        }
        String v = value.trim();
        // STRING accepts any non-blank value, and BOOLEAN needs true or false in any letter case,
        // so " True " passes.
        boolean valid = type != DataType.BOOLEAN || v.equalsIgnoreCase("true") || v.equalsIgnoreCase("false");
        if (type == DataType.INTEGER) {
            try {
                // Example: " 42 " passes after trimming, while "4.2" fails, and so does
                // "99999999999" because it is out of int range.
                Integer.parseInt(v);
            } catch (NumberFormatException e) {
                valid = false;
            }
        }
        if (!valid) {
            throw new ConfigException(name + ": Value of " + key + " is not a valid " + type);
        }
        // Returns the untrimmed value, so surrounding spaces reach the caller.
        return value;
    }

    private Properties load() {
        if (properties == null) {
            synchronized (this) {
                if (properties == null) {
                    File file = getConfigFile();
                    // Built once, so a null file and a read failure report the same message with
                    // the path.
                    String noConfig = "Cannot get property for " + name + ", no configuration could be loaded from: " + file;
                    if (file == null) {
                        throw new ConfigException(noConfig);
                    }
                    Properties prop = new Properties();
                    BufferedReader reader = null;
                    try {
                        reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
                        prop.load(reader);
                    } catch (IOException e) {
                        // Only the message is kept; the IOException itself is not attached.
                        throw new ConfigException(noConfig);
                    } finally {
                        close(reader);
                    }
                    // Assigned only after a complete load, so a failed load leaves it null and the
                    // next lookup tries again.
                    properties = prop;
                }
            }
        }
        return properties;
    }

    @Override
    public File getRelativeFile(Enum<?> key) {
        // The value goes through the required-key checks in getProperty and is then taken relative
        // to the config file's folder.
        File file = new File(getConfigFile().getParentFile(), getProperty(key));
        if (!file.isFile() || !file.canRead()) {
            throw new ConfigException(name + ": Required file for " + key + " cannot be read");
        }
        return file;
    }

    /**
     * Close errors are ignored, so they cannot replace the outcome of the load.
     */
    protected static void close(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // ignored
            }
        }
    }
}
