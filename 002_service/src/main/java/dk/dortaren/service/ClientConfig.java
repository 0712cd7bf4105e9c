/*
 * Registers every RequiredClientKey, by its property key and data type, as a required key of the
 * Config base class, so the base class checks them. getConfigFile tells the base class which file
 * to read: an explicit path wins, otherwise the class loader's resource is used.
 */
package dk.dortaren.service;

import dk.dortaren.util.Config;
import dk.dortaren.util.RequiredKey;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

/**
 * Configuration of a DGWSConsumer, read from name.properties on the classpath or from a given file.
 */
public class ClientConfig extends Config {
    private final String filePath;

    public ClientConfig(String name) {
        // With no file path, getConfigFile falls back to the classpath resource.
        this(name, null);
    }

    public ClientConfig(String name, String filePath) {
        this.name = name;
        this.filePath = filePath;
        Set<RequiredKey> requiredKeys = new HashSet<RequiredKey>();
        // toString gives the property key, such as sts.endpoint, not the constant name.
        for (RequiredClientKey key : RequiredClientKey.values()) {
            requiredKeys.add(new RequiredKey(key.toString(), key.getDataType()));
        }
        addRequiredKeys(requiredKeys);
    }

    @Override
    public File getConfigFile() {
        if (filePath != null) {
            return new File(filePath);
        }
        URL propertiesFile = ClientConfig.class.getClassLoader().getResource(name + ".properties");
        // Null when the resource is absent; otherwise the URL's scheme-specific part serves as the
        // file path, so file:/conf/client.properties gives /conf/client.properties.
        return propertiesFile == null ? null : new File(URI.create(propertiesFile.toString()).getSchemeSpecificPart());
    }
}
