package dk.dortaren.service;

import dk.medcom.dgws._2006._04.dgws_1_0.Header;

import javax.interceptor.AroundInvoke;
import javax.interceptor.InvocationContext;
import javax.xml.ws.Holder;

import org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0.Security;

/**
 * Interceptor that finds the Security header and the Medcom header among the
 * method parameters (also inside Holders) and validates them before the
 * invocation.
 */
@Deprecated
public class DGWSInterceptor {
    /**
     * Shared by all interceptor instances and created on first use in getProvider.
     */
    private static volatile DGWSProvider provider = null;

	@AroundInvoke
	public Object handleSecurity(InvocationContext ctx) throws Exception {
		Security securityHeader = getHeader(Security.class, ctx);
		Header medcomHeader = getHeader(Header.class, ctx);

		getProvider().validate(securityHeader, medcomHeader);

		// Finally calls the actual method invocation.
		return ctx.proceed();
	}

	/**
	 * Parameters are scanned in order and the first match wins. Holders are unwrapped so in/out
	 * headers are found, and a Holder with a null value is skipped. A missing header throws
	 * IllegalArgumentException, not a DGWS fault.
	 */
	@SuppressWarnings("unchecked")
	private <T> T getHeader(Class<T> headerClass, InvocationContext ctx) {
		for (Object obj : ctx.getParameters()) {
			if (obj != null) {
				if (obj instanceof Holder) {
					obj = ((Holder<Object>) obj).value;
				}
				if (headerClass.isInstance(obj)) {
					return headerClass.cast(obj);
				}
			}
		}
		throw new IllegalArgumentException("Required header is missing for class " + headerClass);
	}

	/**
	 * Called by the interceptor to get the provider, which is created on first
	 * use. Subclasses can override this method to create or inject another
	 * provider.
	 * 
	 * @return the provider to handle the security check and other stuff
	 *         concerning DGWS.
	 */
	protected DGWSProvider getProvider() {
		if (provider == null) {
			// The second check inside the lock stops a thread that was waiting on the lock from
			// creating another provider.
			synchronized (DGWSInterceptor.class) {
				if (provider == null) {
					provider = new DGWSProvider();
				}
			}
		}
		return provider;
	}
}
