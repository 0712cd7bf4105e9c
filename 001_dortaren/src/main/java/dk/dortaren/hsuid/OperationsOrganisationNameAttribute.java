/*
 * Builds an Attribute under the fixed NAME, with the given name as its value and no name format.
 */
package dk.dortaren.hsuid;

public class OperationsOrganisationNameAttribute extends Attribute {
    public static final String NAME = "urn:dk:hsuid:OperationsOrganisationName";

    public OperationsOrganisationNameAttribute(String name) {
        super(NAME, name);
    }
}
