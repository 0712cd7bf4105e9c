/*
 * Builds an Attribute under the fixed NAME with the given name as its value.
 */
package dk.dortaren.hsuid;

public class SystemNameAttribute extends Attribute {
    public static final String NAME = "urn:dk:hsuid:SystemName";

    public SystemNameAttribute(String name) {
        super(NAME, name);
    }
}
