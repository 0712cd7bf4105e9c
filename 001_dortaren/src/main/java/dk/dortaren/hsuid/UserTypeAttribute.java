/*
 * Builds an Attribute under the fixed NAME whose value is one of two fixed strings, chosen by a
 * boolean.
 */
package dk.dortaren.hsuid;

public class UserTypeAttribute extends Attribute {
    public static final String NAME = "urn:dk:hsuid:UserType";
    public static final String CITIZEN = "Citizen";
    public static final String HEALTHCARE_PROFESSIONAL = "HealthcareProfessional";

    public UserTypeAttribute(boolean citizen) {
        // true gives CITIZEN and false gives HEALTHCARE_PROFESSIONAL.
        super(NAME, citizen ? CITIZEN : HEALTHCARE_PROFESSIONAL);
    }
}
