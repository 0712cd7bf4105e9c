/*
 * Checks a list of HSUID attributes and keeps two results: whether the user is a citizen, and the
 * acting user CPR. Instances come only from newInstance. It looks up both values by attribute name
 * and rejects lists that lack what the user type needs.
 */
package dk.dortaren.hsuid.hsuidattributes;

import dk.dortaren.hsuid.ActingUserCivilRegistrationNumberAttribute;
import dk.dortaren.hsuid.Attribute;
import dk.dortaren.hsuid.UserTypeAttribute;

import java.util.List;

public class ValidatedHsuidAttributes {
    private final boolean citizen;
    private final ValidatedBasicHsuidAttributes basic;

    private ValidatedHsuidAttributes(boolean citizen, ValidatedBasicHsuidAttributes basic) {
        this.citizen = citizen;
        this.basic = basic;
    }

    /**
     * @throws IllegalArgumentException when the user type is missing, or a healthcare
     *         professional has no acting user CPR
     */
    public static ValidatedHsuidAttributes newInstance(List<Attribute> attributes) {
        // find returns the first match, so a later duplicate is ignored, and a match whose value
        // is null counts as missing.
        String userType = find(attributes, UserTypeAttribute.NAME);
        String actingCpr = find(attributes, ActingUserCivilRegistrationNumberAttribute.NAME);
        // Any user type other than the exact CITIZEN string, including a misspelling, is treated
        // as a healthcare professional.
        boolean citizen = UserTypeAttribute.CITIZEN.equals(userType);
        // Example: Citizen with no CPR passes with a null CPR, while HealthcareProfessional with
        // no CPR throws.
        if (userType == null || (!citizen && actingCpr == null)) {
            throw new IllegalArgumentException("Missing HSUID user type or acting user CPR");
        }
        return new ValidatedHsuidAttributes(citizen, new ValidatedBasicHsuidAttributes(actingCpr));
    }

    private static String find(List<Attribute> attributes, String name) {
        for (Attribute attribute : attributes) {
            // Called with name first, so an attribute whose name is null is skipped rather than
            // failing.
            if (name.equals(attribute.getName())) {
                return attribute.getValue();
            }
        }
        return null;
    }

    public boolean isCitizen() {
        return citizen;
    }

    public ValidatedBasicHsuidAttributes getValidatedBasicHsuidAttributes() {
        return basic;
    }
}
