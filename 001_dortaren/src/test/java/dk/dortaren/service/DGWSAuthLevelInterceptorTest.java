/*
 * Tests DGWSAuthLevelInterceptor.handleAuthLevel on calls of the method guarded, which is
 * annotated to require MOCES_TRUSTED_USER. Each case builds a TestInvocationContext whose context
 * data holds an ID card level and CPR. Its parameter, when present, is an HSUID header built from
 * the given attributes. The test then checks either that the call proceeded or which DGWS fault
 * code it raised.
 */
package dk.dortaren.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import dk.dortaren.hsuid.ActingUserCivilRegistrationNumberAttribute;
import dk.dortaren.hsuid.Attribute;
import dk.dortaren.hsuid.HealthcareServiceUserIdentificationHeaderUtil;
import dk.dortaren.hsuid.UserTypeAttribute;
import dk.dortaren.hsuid._2016._08.hsuid_1_1.HsuidHeader;
import dk.medcom.dgws._2006._04.dgws_1_0.DGWSFault;

import java.util.Arrays;

import org.junit.Test;

public class DGWSAuthLevelInterceptorTest {
    private static final String CPR = "0101701234";
    private final DGWSAuthLevelInterceptor interceptor = new DGWSAuthLevelInterceptor();

    /**
     * The annotation is what the interceptor reads from the invoked method; the body never runs,
     * because TestInvocationContext.proceed only records the call.
     */
    @HealthcareProfCheck(requiredSecurity = SecurityLevel.MOCES_TRUSTED_USER)
    public void guarded(HsuidHeader hsuidHeader) {
    }

    @Test
    public void citizenProceeds() throws Exception {
        // A citizen user type proceeds at ID card level 3, with no acting user CPR and no ID card
        // CPR.
        TestInvocationContext ctx = context(3, null, new UserTypeAttribute(true));
        interceptor.handleAuthLevel(ctx);
        assertTrue(ctx.proceeded);
    }

    @Test
    public void healthcareProfessionalBelowTheRequiredLevelIsRefused() throws Exception {
        // A healthcare professional whose card is only level 3 fails with security_level_failed
        // against the required MOCES_TRUSTED_USER.
        assertFault("security_level_failed", context(3, null, new UserTypeAttribute(false), new ActingUserCivilRegistrationNumberAttribute(CPR)));
    }

    @Test
    public void fromLevelFourTheIdCardCprMustBeTheActingUsers() throws Exception {
        // At level 4 the ID card CPR 1111111111 differs from the acting user's 0101701234 and
        // gives invalid_idcard; with matching CPRs the call proceeds.
        assertFault("invalid_idcard", context(4, "1111111111", new UserTypeAttribute(false), new ActingUserCivilRegistrationNumberAttribute(CPR)));
        TestInvocationContext ctx = context(4, CPR, new UserTypeAttribute(false), new ActingUserCivilRegistrationNumberAttribute(CPR));
        interceptor.handleAuthLevel(ctx);
        assertTrue(ctx.proceeded);
    }

    @Test
    public void missingOrInvalidHsuidHeaderIsRefused() throws Exception {
        // Both no header at all and a professional's header without an acting user CPR attribute
        // give missing_required_header.
        assertFault("missing_required_header", context(4, CPR));
        assertFault("missing_required_header", context(4, CPR, new UserTypeAttribute(false)));
    }

    /**
     * A call of guarded with an HSUID header of the given attributes (none: no header), and the
     * context data that DGWSAnnotatedProvider.validate stores for the ID card.
     */
    private TestInvocationContext context(int idCardLevel, String idCardCpr, Attribute... hsuidAttributes) throws Exception {
        // With no attributes the parameter array is empty, so guarded is presented without its
        // HsuidHeader argument.
        Object[] parameters = hsuidAttributes.length == 0 ? new Object[0] : new Object[] {
                HealthcareServiceUserIdentificationHeaderUtil.createHealthcareServiceUserIdentificationHeader("test", Arrays.asList(hsuidAttributes)) };
        TestInvocationContext ctx = new TestInvocationContext(getClass().getMethod("guarded", HsuidHeader.class), parameters);
        // Stored through DGWSUtil under its own keys, so the values sit where the interceptor
        // looks them up.
        DGWSUtil.setContextData(ctx, DGWSUtil.IDCARD_LEVEL_KEY, idCardLevel);
        DGWSUtil.setContextData(ctx, DGWSUtil.IDCARD_CPR_KEY, idCardCpr);
        return ctx;
    }

    private void assertFault(String faultCode, TestInvocationContext ctx) throws Exception {
        try {
            interceptor.handleAuthLevel(ctx);
            fail("Expected fault " + faultCode);
        } catch (DGWSFault fault) {
            assertEquals(faultCode, fault.getFaultCode());
            // A refused call must never reach proceed.
            assertFalse(ctx.proceeded);
        }
    }
}
