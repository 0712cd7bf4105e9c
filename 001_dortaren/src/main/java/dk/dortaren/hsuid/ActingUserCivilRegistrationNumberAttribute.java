/*
 * Builds an Attribute under the fixed NAME, with the given cpr as its value and no name format.
 */
package dk.dortaren.hsuid;

public class ActingUserCivilRegistrationNumberAttribute extends Attribute {
    public static final String NAME = "urn:dk:hsuid:ActingUserCivilRegistrationNumber";

    public ActingUserCivilRegistrationNumberAttribute(String cpr) {
        super(NAME, cpr);
    }
}
