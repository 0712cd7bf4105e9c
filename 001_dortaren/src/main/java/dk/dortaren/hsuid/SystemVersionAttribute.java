/*
 * Builds an Attribute under the fixed NAME with the given version as its value.
 */
package dk.dortaren.hsuid;

public class SystemVersionAttribute extends Attribute {
    public static final String NAME = "urn:dk:hsuid:SystemVersion";

    public SystemVersionAttribute(String version) {
        super(NAME, version);
    }
}
