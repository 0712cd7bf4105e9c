/*
 * Builds an Attribute under the fixed NAME with the given vendor name as its value.
 */
package dk.dortaren.hsuid;

public class SystemVendorNameAttribute extends Attribute {
    public static final String NAME = "urn:dk:hsuid:SystemVendorName";

    public SystemVendorNameAttribute(String name) {
        super(NAME, name);
    }
}
