package dk.dortaren.util;

import java.io.File;

/**
 * Read access to a configuration. An enum key's toString() is its property key.
 */
public interface ConfigInterface {
    String getProperty(String key);

    default String getProperty(Enum<?> key) {
        return getProperty(key.toString());
    }

    File getRelativeFile(Enum<?> key);
}
