/*
 * Wraps each intercepted call in DGWS header handling: it reads the security and Medcom headers
 * from the invocation, validates them through the injected provider, runs the call and then
 * replaces both holders' values with reply headers. The log NDC is cleared and then given the flow
 * id before validation, so log lines for the call carry it.
 */
package dk.dortaren.service;

import dk.medcom.dgws._2006._04.dgws_1_0.Header;
import dk.dortaren.service.util.DGWSInterceptorUtil;

import javax.inject.Inject;
import javax.interceptor.AroundInvoke;
import javax.interceptor.Interceptor;
import javax.interceptor.InvocationContext;
import javax.xml.ws.Holder;

import org.apache.log4j.Logger;
import org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0.Security;

/**
 * Interceptor that validates the DGWS headers of methods annotated with
 * SecurityCheck, calls proceed() to invoke the actual method and sets the
 * outgoing headers.
 */
@Interceptor
@SecurityCheck(maxCardAge = 0, requiredSecurity = SecurityLevel.NO_AUTHENTICATION, whitelistKey = "")
public class DGWSAnnotatedInterceptor {

	@Inject
	private DGWSAnnotatedProvider provider;

	static final Logger logger = Logger.getLogger(DGWSAnnotatedInterceptor.class);
	
	@AroundInvoke
	public Object handleSecurity(InvocationContext ctx) throws Exception {
		logger.info("Inside handleSecurity");

		// Both holders start empty so the catch and finally blocks still have holders to fill if
		// header extraction throws.
		Holder<Security> securityHeader = new Holder<Security>();
		Holder<Header> medcomHeader = new Holder<Header>();
		DGWSUtil.clearAndRemoveNDCContext();
		SecurityCheck securityCheck = DGWSInterceptorUtil.findSecurityCheck(ctx);
        // The incoming message id is saved and written back after the call, because
        // setMedcomHeaderToOutgoing reads it from the holder as the InResponseToMessageID of the
        // reply.
        String messageId = "";
		try {
			securityHeader = DGWSInterceptorUtil.getSecurityHeader(ctx);
			medcomHeader = DGWSInterceptorUtil.getHeaderWithHolder(Header.class, ctx);
            if (medcomHeader != null && medcomHeader.value != null) {
            	messageId = medcomHeader.value.getLinking().getMessageID();
            }

            DGWSAnnotatedProvider.populateFlowId(medcomHeader);

			provider.validate(securityHeader.value, medcomHeader.value,
					securityCheck, ctx);
			logger.info("Proceeding invocation");
			Object resultObject = ctx.proceed();
			logger.info("Return from invocation");
			
            if (medcomHeader != null && medcomHeader.value != null) {
                medcomHeader.value.getLinking().setMessageID(messageId);
            }

            DGWSAnnotatedProvider.setMedcomHeaderToOutgoing(medcomHeader, securityCheck.maxCardAge(), false);
			return resultObject;
		} catch (Exception ex) {
            if (medcomHeader != null && medcomHeader.value != null) {
                medcomHeader.value.getLinking().setMessageID(messageId);
            }
			// On failure the reply is marked flow_running instead of flow_finalized_succesfully,
			// and the original exception is rethrown.
			DGWSAnnotatedProvider.setMedcomHeaderToOutgoing(medcomHeader, securityCheck.maxCardAge(), true);
			throw ex;
		} finally {
			// Runs on success and failure alike, so every reply gets a fresh security header with
			// a current timestamp.
			DGWSAnnotatedProvider.setSecurityHeaderToOutgoing(securityHeader);
			logger.info("Leaving handleSecurity");
		}
	}
}
