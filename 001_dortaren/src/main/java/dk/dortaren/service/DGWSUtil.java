/*
 * Helpers for DGWS request handling: they turn a failed check into a DGWSFault carrying a DGWS
 * error code, test that XML timestamps are in Zulu (UTC) form, read the MedCom message ID, and
 * look up SAML attribute values in the WS-Security header. They also store and read UserInfo,
 * SystemInfo and AuthenticationLevel in the interceptor invocation context, so later code in the
 * same call can get what validation put there. DGWSValidator uses assertion and assertTimeZone for
 * its checks.
 */
package dk.dortaren.service;

import dk.medcom.dgws._2006._04.dgws_1_0.DGWSFault;
import dk.medcom.dgws._2006._04.dgws_1_0.Header;
import dk.sosi.seal.model.AuthenticationLevel;
import dk.sosi.seal.model.SystemInfo;
import dk.sosi.seal.model.UserInfo;

import javax.interceptor.InvocationContext;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.ws.Holder;

import oasis.names.tc.saml._2_0.assertion.Attribute;
import oasis.names.tc.saml._2_0.assertion.AttributeStatement;

import org.apache.log4j.NDC;
import org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0.Security;

public class DGWSUtil {
	/**
	 * Compared against the end of the calendar's lexical form, so a value ending in +01:00 does
	 * not count as Zulu.
	 */
	static final String XML_GREGORIAN_CALENDAR_ZULU_POSTFIX = "Z";
	
	public static final String IDCARD_CPR_KEY = "idcard_cpr";
	public static final String IDCARD_LEVEL_KEY = "id_card_level";
	public static final String USERINFO_KEY = UserInfo.class.getName();
	public static final String SYSTEMINFO_KEY = SystemInfo.class.getName();
	public static final String AUTHENTICATIONLEVEL_KEY = AuthenticationLevel.class.getName();
	
	/**
	 * Throws when the flag is true, so callers pass the failure condition, not the expected one;
	 * the error code becomes the fault's DGWS code.
	 */
	public static void assertion(boolean assertion, String errorMessage,
			String errorCode) throws DGWSFault {
		if (assertion) {
			throw new DGWSFault(errorMessage, errorCode.toString());
		}
	}
	
	static void assertTimeZone(XMLGregorianCalendar calendar, String headerParameter) throws DGWSFault {
		// A null calendar also fails, because isXmlGregorianCalendarInZulu returns false for null.
		assertion(!isXmlGregorianCalendarInZulu(calendar), "The header parameter " + headerParameter + 
				" was not supplied in Zulu format as required by DGWS 1.0.1", "invalid_date_timezone");		
	}
	
	static boolean isXmlGregorianCalendarInZulu(XMLGregorianCalendar calendar) {
		return calendar == null ? false : calendar.toString().endsWith(XML_GREGORIAN_CALENDAR_ZULU_POSTFIX);
	}
	
	static String getMessageIdOrNull(Header medcomHeader) {
		// Returns null when either the header or its Linking element is absent, instead of
		// failing.
		return medcomHeader != null && medcomHeader.getLinking() != null ? medcomHeader.getLinking()
				.getMessageID() : null;
	}
	
	public static Holder<Header> copyMedcomHeaderWithNewMessageId(Header medcomHeader) {
		// The copy is modified, so the incoming header keeps its original message ID.
		Holder<Header> result = MedcomHeaderCopier.copy(medcomHeader);
		MedcomHeaderCopier.assignNewMessageId(result.value);
		return result;
	}
	
	public static void clearAndRemoveNDCContext() {
		// Empties the thread's diagnostic stack and then drops the per-thread NDC storage.
		NDC.clear();
		NDC.remove();
	}
	
	/**
	 * The context data map lives for one invocation and is shared along the interceptor chain;
	 * keys are class names, so each type has one slot.
	 */
	static void setUserInfo(InvocationContext ctx, UserInfo userInfo) {
		setContextData(ctx, USERINFO_KEY, userInfo);
	}
	
	public static UserInfo getUserInfo(InvocationContext ctx) {
		return (UserInfo) getContextData(ctx, USERINFO_KEY);
	}
	
	static void setSystemInfo(InvocationContext ctx, SystemInfo systemInfo) {
		setContextData(ctx, SYSTEMINFO_KEY, systemInfo);
	}

	public static SystemInfo getSystemInfo(InvocationContext ctx) {
		return (SystemInfo) getContextData(ctx, SYSTEMINFO_KEY);
	}
	
	static void setAuthenticationLevel(InvocationContext ctx, AuthenticationLevel authenticationLevel) {
		setContextData(ctx, AUTHENTICATIONLEVEL_KEY, authenticationLevel);
	}

	public static AuthenticationLevel getAuthenticationLevel(InvocationContext ctx) {
		return (AuthenticationLevel) getContextData(ctx, AUTHENTICATIONLEVEL_KEY);
	}
	
	protected static void setContextData(InvocationContext ctx, String key, Object obj) {
		ctx.getContextData().put(key, obj);
	}

	protected static Object getContextData(InvocationContext ctx, String key) {
		// Returns null when nothing was stored under the key, so the typed getters return null
		// too.
		return ctx.getContextData().get(key);
	}

	public static String findAttribute(Security security, String statementId,
			String attributeId) {
			// Only attribute statements whose Id equals statementId are searched; the first
			// attribute with a matching Name wins, and null means no match.
			for (AttributeStatement attributeStatement : security.getAssertion().getAttributeStatement()) {
				if (statementId.equals(attributeStatement.getId())) {
					for (Attribute attribute : attributeStatement.getAttribute()) {
						if (attributeId.equals(attribute.getName())) {
							return attribute.getAttributeValue();
						}
					}
				}
			}
		return null;
	}
}
