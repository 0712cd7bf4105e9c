package dk.dortaren.service;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.enterprise.util.Nonbinding;
import javax.interceptor.InterceptorBinding;

/**
 * Angiver sikkerhedskrav. Annoteringen placeres på metoden eller klassen.
 */
@Inherited
@InterceptorBinding
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
public @interface SecurityCheck {
    /**
     * Angivelse af sikkerhedskrav.
     */
    @Nonbinding
    SecurityLevel requiredSecurity();

    /**
     * Angiver hvor gammelt det medsendte kort må være.
     */
    @Nonbinding
    int maxCardAge();

    /**
     * Systemid der whitelistes med CVR-numre for at tjekke, at kaldet er tilladt.
     */
    @Nonbinding
    String whitelistKey();
}
