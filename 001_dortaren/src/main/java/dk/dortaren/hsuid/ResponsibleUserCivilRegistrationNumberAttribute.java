/*
 * Builds an Attribute under the fixed NAME, with the given cpr as its value and no name format.
 */
package dk.dortaren.hsuid;

public class ResponsibleUserCivilRegistrationNumberAttribute extends Attribute {
    public static final String NAME = "urn:dk:hsuid:ResponsibleUserCivilRegistrationNumber";

    public ResponsibleUserCivilRegistrationNumberAttribute(String cpr) {
        super(NAME, cpr);
    }
}
