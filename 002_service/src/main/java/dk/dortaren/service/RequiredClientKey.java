package dk.dortaren.service;

import dk.dortaren.util.Config.DataType;

/**
 * The keys a client configuration must hold, each with its data type.
 */
public enum RequiredClientKey {
    STS_ENDPOINT("sts.endpoint", DataType.STRING),
    STS_KEYSTORE("sts.keystore", DataType.STRING),
    STS_KEYSTORE_PW("sts.keystore.password", DataType.STRING),
    IDCARD_LEVEL("idcard.level", DataType.INTEGER),
    IDCARD_SYSTEM_NAME("idcard.system.name", DataType.STRING),
    IDCARD_CAREPROVIDER_ID_TYPE("idcard.careprovider.id.type", DataType.STRING),
    IDCARD_CAREPROVIDER_ID("idcard.careprovider.id", DataType.STRING),
    IDCARD_CAREPROVIDER_NAME("idcard.careprovider.name", DataType.STRING);

    private final String key;
    private final DataType dataType;

    RequiredClientKey(String key, DataType dataType) {
        this.key = key;
        this.dataType = dataType;
    }

    public DataType getDataType() {
        return dataType;
    }

    /**
     * Returns the property key, not the constant name.
     */
    @Override
    public String toString() {
        return key;
    }
}
