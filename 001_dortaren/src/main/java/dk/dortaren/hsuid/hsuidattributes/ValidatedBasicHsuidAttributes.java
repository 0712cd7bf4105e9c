/*
 * Holds the acting user CPR that passed validation, which is null for a citizen who sent none. The
 * package-private constructor means only code in this package, such as ValidatedHsuidAttributes,
 * creates it.
 */
package dk.dortaren.hsuid.hsuidattributes;

public class ValidatedBasicHsuidAttributes {
    private final String actingUserCivilRegistrationNumber;

    ValidatedBasicHsuidAttributes(String actingUserCivilRegistrationNumber) {
        this.actingUserCivilRegistrationNumber = actingUserCivilRegistrationNumber;
    }

    public String getActingUserCivilRegistrationNumber() {
        return actingUserCivilRegistrationNumber;
    }
}
