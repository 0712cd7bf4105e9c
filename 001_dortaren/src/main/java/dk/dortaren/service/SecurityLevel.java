package dk.dortaren.service;

/**
 * The security levels a service can require, with their DGWS level numbers.
 */
public enum SecurityLevel {
    NO_AUTHENTICATION(1),
    VOCES_TRUSTED_SYSTEM(3),
    MOCES_TRUSTED_USER(4);

    private final int level;

    SecurityLevel(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }
}
