package dk.dortaren.util;

/**
 * A configuration value or file is missing or invalid.
 */
public class ConfigException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ConfigException(String message) {
        super(message);
    }
}
