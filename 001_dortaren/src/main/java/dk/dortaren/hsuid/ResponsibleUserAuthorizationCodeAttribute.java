/*
 * Builds an Attribute under the fixed NAME, with the given code as its value and no name format.
 */
package dk.dortaren.hsuid;

public class ResponsibleUserAuthorizationCodeAttribute extends Attribute {
    public static final String NAME = "urn:dk:hsuid:ResponsibleUserAuthorizationCode";

    public ResponsibleUserAuthorizationCodeAttribute(String code) {
        super(NAME, code);
    }
}
