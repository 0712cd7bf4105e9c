/*
 * Builds an Attribute under the fixed NAME whose value is the boolean written as "true" or
 * "false".
 */
package dk.dortaren.hsuid;

public class ConsentOverrideAttribute extends Attribute {
    public static final String NAME = "urn:dk:hsuid:ConsentOverride";

    public ConsentOverrideAttribute(boolean consentOverride) {
        super(NAME, String.valueOf(consentOverride));
    }
}
