package dk.dortaren.util;

/**
 * A property key that must be present, with the type its value must have.
 */
public final class RequiredKey {
    private final String key;
    private final Config.DataType dataType;

    public RequiredKey(String key, Config.DataType dataType) {
        this.key = key;
        this.dataType = dataType;
    }

    public String getKey() {
        return key;
    }

    public Config.DataType getDataType() {
        return dataType;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RequiredKey && key.equals(((RequiredKey) o).key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }
}
