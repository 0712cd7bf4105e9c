package dk.dortaren.service;

import dk.dortaren.service.ApplicationConfig.ApplicationRequiredKey;
import dk.medcom.dgws._2006._04.dgws_1_0.DGWSFault;
import dk.medcom.dgws._2006._04.dgws_1_0.Header;
import dk.sosi.seal.model.IDCard;

import java.lang.annotation.Annotation;

import javax.enterprise.inject.Vetoed;

import org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0.Security;

/**
 * Provider behind the deprecated DGWSInterceptor. It runs the checks of DGWSAnnotatedProvider with
 * the requirements read from ApplicationConfig instead of a SecurityCheck annotation. Vetoed, so
 * it is not a second CDI bean of the provider type.
 */
@Deprecated
@Vetoed
public class DGWSProvider extends DGWSAnnotatedProvider {

    /**
     * The requirements of ApplicationConfig, read at each use.
     */
    private static final SecurityCheck CONFIGURED_CHECK = new SecurityCheck() {
        public SecurityLevel requiredSecurity() {
            int level = ApplicationRequiredKey.ID_CARD_MIN_SEC_LEVEL.getInteger();
            for (SecurityLevel securityLevel : SecurityLevel.values()) {
                if (securityLevel.getLevel() == level) {
                    return securityLevel;
                }
            }
            throw new IllegalArgumentException("No security level " + level);
        }

        public int maxCardAge() {
            return ApplicationRequiredKey.ID_CARD_MAX_AGE_HOURS.getInteger();
        }

        public String whitelistKey() {
            return ApplicationRequiredKey.WHITELIST_ID.getValue();
        }

        public Class<? extends Annotation> annotationType() {
            return SecurityCheck.class;
        }
    };

    public void validate(Security wsseHeader, Header medcomHeader) throws DGWSFault {
        validate(wsseHeader, medcomHeader, CONFIGURED_CHECK, null);
    }

    void validateWhitelist(Security wsseHeader) throws DGWSFault {
        validateWhitelist(wsseHeader, CONFIGURED_CHECK.whitelistKey());
    }

    void validateIDCardMaxAge(IDCard idCard) throws DGWSFault {
        validateIDCardMaxAge(idCard, CONFIGURED_CHECK.maxCardAge());
    }

    void validateSecurityLevel(IDCard idCard, Header medcomHeader) throws DGWSFault {
        validateSecurityLevel(idCard, medcomHeader, CONFIGURED_CHECK.requiredSecurity());
    }

    /**
     * Whether the invoker's CVR is on the configured whitelist.
     */
    protected boolean isAllowed(String id) {
        return super.isAllowed(id, CONFIGURED_CHECK.whitelistKey());
    }

    @Override
    protected boolean isAllowed(String id, String whitelistKey) {
        return isAllowed(id);
    }
}
