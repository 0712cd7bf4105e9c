/*
 * Lets a call proceed only if a non-citizen caller's ID card meets the security level named by the
 * method's HealthcareProfCheck and, at MOCES_TRUSTED_USER level or above, belongs to the acting
 * user named in the HSUID header. Citizens skip both checks. The card's level and CPR are read
 * from the invocation context, where DGWSAnnotatedProvider.validate stored them, so that
 * validation must have run earlier in the same invocation.
 */
package dk.dortaren.service;

import dk.medcom.dgws._2006._04.dgws_1_0.DGWSFault;
import dk.dortaren.hsuid.hsuidattributes.ValidatedHsuidAttributes;
import dk.dortaren.service.util.DGWSInterceptorUtil;

import javax.interceptor.AroundInvoke;
import javax.interceptor.Interceptor;
import javax.interceptor.InvocationContext;

@Interceptor
@HealthcareProfCheck(requiredSecurity = SecurityLevel.MOCES_TRUSTED_USER)
public class DGWSAuthLevelInterceptor {

	@AroundInvoke
	public Object handleAuthLevel(InvocationContext ctx) throws Exception {

    	ValidatedHsuidAttributes hsuidAttributes = DGWSInterceptorUtil.getValidatedHsuidAttributes(ctx);

        // don't handle citizen
    	if (!hsuidAttributes.isCitizen()) 
    	{
            int requiredSecurityLevel = getRequiredSecurityLevel(ctx);
    		int actualSecurityLevel = getActualSecurityLevel(ctx);
    		
    		validateSecurityLevel(actualSecurityLevel, requiredSecurityLevel); // throws DGWSFault
            
            // The provider stores a CPR only for cards at this level or above, so below it there
            // is nothing to compare.
            if (actualSecurityLevel >= SecurityLevel.MOCES_TRUSTED_USER.getLevel()) {
            	validateUserIdMatching(hsuidAttributes, getUserIdExtractedFromIdCard(ctx));
            }
        }
        
		return ctx.proceed();
	}

    private Integer getActualSecurityLevel(InvocationContext ctx) {
        return (Integer) DGWSUtil.getContextData(ctx, DGWSUtil.IDCARD_LEVEL_KEY);
    }

    /**
     * Only a required level above the actual one fails; a required 4 with an actual 3 throws,
     * while 4 and 4 passes.
     */
    private void validateSecurityLevel(Integer actualSecurityLevel, int requiredSecurityLevel) throws DGWSFault {
        // Is security level of user sufficient considering the required security level of the service?
        if (requiredSecurityLevel > actualSecurityLevel) {
            throw new DGWSFault("Utilstrækkelig sikkerhedsniveau anvendt for bruger af typen sundhedsperson.", "security_level_failed");
        }
    }
    
    private int getRequiredSecurityLevel(InvocationContext ctx) throws DGWSFault {
		HealthcareProfCheck checker = DGWSInterceptorUtil.findHealthcareProfCheck(ctx);
		// A missing annotation or level is treated as a fault rather than falling back to some
		// default level.
		if (checker == null || checker.requiredSecurity() == null)
		{
			throw new DGWSFault("Krævet sikkerhedsniveau kan ikke bestemmes grundet manglende HealthcareProfCheck annotering.", "security_level_failed");
		}
    	return checker.requiredSecurity().getLevel();
    }

    private String getUserIdExtractedFromIdCard(InvocationContext ctx) throws DGWSFault {
        // A null stored value makes toString throw; that exception and the blank-id fault thrown
        // inside the try both end in the catch, which rethrows the same invalid_idcard fault.
        try {
            // This string should always be the CPR number of the user. If not then we can
            // not compare with the user Id in the HSUID header.
            String userId = DGWSUtil.getContextData(ctx, DGWSUtil.IDCARD_CPR_KEY).toString();
            if (userId == null || userId.trim().isEmpty()) {
                throw new DGWSFault("Kan ikke bestemme bruger's cpr-nummer.", "invalid_idcard");
            }
            return userId;
        } catch(Exception e) {
        	throw new DGWSFault("Kan ikke bestemme bruger's cpr-nummer.", "invalid_idcard");
        }
    }

    private void validateUserIdMatching(ValidatedHsuidAttributes hsuidAttributes, String userIdFromIdCard) throws DGWSFault {
        String userIdFromHsuid = hsuidAttributes.getValidatedBasicHsuidAttributes().getActingUserCivilRegistrationNumber();
    	// The ID card CPR must match the HSUID acting user's number character for character.
    	if (!userIdFromIdCard.equals(userIdFromHsuid)) {
    		throw new DGWSFault("Uoverensstemmelse mellem bruger id i HSUID header og ID-kort", "invalid_idcard");
    	}
    }
}
