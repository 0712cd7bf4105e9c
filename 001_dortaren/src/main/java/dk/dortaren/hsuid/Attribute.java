/*
 * Holds one HSUID attribute as name, optional name format and value, all fixed at construction.
 * The header utilities copy it to and from the JAXB HsuidHeader.Attribute, and subclasses supply a
 * fixed name.
 */
package dk.dortaren.hsuid;

/**
 * One HSUID attribute: name, optional name format, and value.
 */
public class Attribute {
    private final String name;
    private final String nameFormat;
    private final String value;

    public Attribute(String name, String value) {
        // Leaves nameFormat null, and JAXB then writes no NameFormat attribute for it.
        this(name, null, value);
    }

    public Attribute(String name, String nameFormat, String value) {
        this.name = name;
        this.nameFormat = nameFormat;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getNameFormat() {
        return nameFormat;
    }

    public String getValue() {
        return value;
    }
}
