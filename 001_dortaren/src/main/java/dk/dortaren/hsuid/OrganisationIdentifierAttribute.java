/*
 * Builds an Attribute under the fixed NAME whose name format is the enum constant's name, SOR or
 * SHAK.
 */
package dk.dortaren.hsuid;

public class OrganisationIdentifierAttribute extends Attribute {
    public static final String NAME = "urn:dk:hsuid:OrganisationIdentifier";

    public enum LegalFormatNames { SOR, SHAK }

    public OrganisationIdentifierAttribute(String id, LegalFormatNames format) {
        // A null format throws NullPointerException here.
        super(NAME, format.name(), id);
    }
}
