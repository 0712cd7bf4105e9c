/*
 * Static checks on an incoming DGWS request: they cover the ID card's security level, version,
 * validity window and age, Zulu timestamps and SAML validity conditions in the WS-Security header,
 * the invoker whitelist, refusal of non-repudiation, and the XML signature. Each check reports
 * failure by throwing DGWSFault with a DGWS error code, mostly through DGWSUtil.assertion. The
 * methods do not call one another, so the caller chooses which to run and in what order. Most time
 * checks take the caller's current time, but validateIDCardMaxAge reads the clock itself.
 */
package dk.dortaren.service;

import dk.medcom.dgws._2006._04.dgws_1_0.DGWSFault;
import dk.medcom.dgws._2006._04.dgws_1_0.Header;
import dk.medcom.dgws._2006._04.dgws_1_0.YesNo;
import dk.sosi.seal.SOSIFactory;
import dk.sosi.seal.model.IDCard;
import dk.sosi.seal.model.RequestHeader;
import dk.sosi.seal.modelbuilders.ModelBuildException;
import dk.sosi.seal.modelbuilders.SignatureInvalidModelBuildException;
import dk.sosi.seal.pki.PKIException;
import dk.sosi.seal.xml.XmlUtil;

import java.util.Calendar;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.soap.MessageFactory;

import oasis.names.tc.saml._2_0.assertion.AssertionType;
import oasis.names.tc.saml._2_0.assertion.Conditions;

import org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0.Security;
import org.w3c.dom.Node;

final class DGWSValidator {

	
	//*** IDENTITY CARD ***/
	
	static void validateSecurityLevel(IDCard idCard, Header medcomHeader, SecurityLevel requiredSecurity) throws DGWSFault {
		// Example: a card at level 3 against a required level of 4 fails; at level 4 or 5 it
		// passes.
		int idCardLevel = idCard.getAuthenticationLevel().getLevel();
		DGWSUtil.assertion(idCardLevel < requiredSecurity.getLevel(),
				"Service requires security level " + requiredSecurity + " or higher", "security_level_failed");
		
		// The MedCom level is optional; when present it must match the card level exactly, not
		// just meet the minimum.
		if (medcomHeader.getSecurityLevel() != null) {
			int medcomLevel = medcomHeader.getSecurityLevel().toInt();
			DGWSUtil.assertion(idCardLevel != medcomLevel, "Security level in medcom header and security header should be the same", "security_level_failed");
		}
	}

	static void validateIDCardVersion(IDCard idCard) throws DGWSFault {
		// Exact string match against the configured version; any other version fails.
		String version = ApplicationConfig.ApplicationRequiredKey.ID_CARD_VERSION.getValue();
		DGWSUtil.assertion(!version.equals(idCard.getVersion()), "Wrong IDCard version. Version required is " + version,
				"invalid_idcard");
	}

	static void validateIDCardExpiration(Calendar now, IDCard idCard) throws DGWSFault {
		// Times equal to the creation or expiry date pass, because both comparisons are strict.
		DGWSUtil.assertion(now.getTime().before(idCard.getCreatedDate()), "IDCard is not yet valid", "expired_idcard");
		DGWSUtil.assertion(now.getTime().after(idCard.getExpiryDate()), "IDCard has expired", "expired_idcard");
	}

	static void validateIDCardMaxAge(IDCard idCard, int maxAge) throws DGWSFault {
		Calendar cal = Calendar.getInstance();
		cal.setTime(idCard.getCreatedDate());
		// Ages over 24 hours are rejected with an unchecked exception before any card check, so a
		// misconfigured value does not become a DGWS fault.
		if (maxAge > 24) {
			throw new RuntimeException(maxAge + " can not be more than 24 hours");
		}
		// Example: a card created at 08:00 with maxAge 8 is valid until 16:00; a check at 17:00
		// fails with expired_idcard.
		cal.add(Calendar.HOUR, maxAge);
		Calendar now = Calendar.getInstance();
		DGWSUtil.assertion(cal.before(now), "Service requires IDCard to be less than 24 hours old",
				"expired_idcard");
	}
	
	
	//*** WSSE SECURITY ***/
	
	static void validateDateTimeZones(Security wsseHeader) throws DGWSFault {
		AssertionType assertion = wsseHeader.getAssertion();
		// Each timestamp must end in Z; a missing value also fails, with the header parameter's
		// name in the message.
		DGWSUtil.assertTimeZone(assertion.getIssueInstant(), "Assertion.IssueInstant");
		Conditions conditions = assertion.getConditions();
		DGWSUtil.assertTimeZone(conditions.getNotBefore(), "Assertion.Conditions.NotBefore");
		DGWSUtil.assertTimeZone(conditions.getNotOnOrAfter(), "Assertion.Conditions.NotOnOrAfter");
		DGWSUtil.assertTimeZone(wsseHeader.getTimestamp().getCreated(), "TimeStamp");
	}
		
	static void validateConditions(Calendar now, Conditions conditions) throws DGWSFault {
		// Both bounds are turned into GregorianCalendar so they can be compared with the caller's
		// Calendar.
		DGWSUtil.assertion(now.before(conditions.getNotBefore().toGregorianCalendar()), "SAML Assertion is not yet valid", "expired_idcard");
		DGWSUtil.assertion(now.after(conditions.getNotOnOrAfter().toGregorianCalendar()), "SAML Assertion has expired", "expired_idcard");
	}
	
	static void validateWhitelist(Security wsseHeader, String whitelistKey, DGWSAnnotatedProvider provider) throws DGWSFault {
		// Check whitelist
		String id = DGWSAnnotatedProvider.getInvokerId(wsseHeader);
		// A header without an invoker ID is refused before the provider is asked.
		if (id == null || !provider.isAllowed(id, whitelistKey)) {
			throw new DGWSFault("CVR " + id + " is not in whitelist", "not_authorized");
		}
	}

	static void validateNonRepudiation(Header medcomHeader) throws DGWSFault {
		// Check that service will not require non-repudiation -- we don't support it
		if (YesNo.yes == medcomHeader.getRequireNonRepudiationReceipt()) {
			throw new DGWSFault("Service does not support non-repudiation", "nonrepudiation_not_supported");
		}
	}
	
	static RequestHeader validateSignature(JAXBContext jaxbContext, SOSIFactory factory, Security wsseHeader, Header medcomHeader) throws DGWSFault {
		try {
			// A fresh, empty SOAP header is used as the parent node, so the two headers can be
			// turned into one XML fragment for SOSI.
			Node soapHeader = MessageFactory.newInstance().createMessage().getSOAPHeader();
			Marshaller marshaller = createMarshaller(jaxbContext);
			// The security header is marshalled before the MedCom header, which sets their order
			// in the fragment.
			marshaller.marshal(wsseHeader, soapHeader);
			marshaller.marshal(medcomHeader, soapHeader);
			// This also validates the XML signature
			return factory.deserializeRequestHeader(XmlUtil.node2String(soapHeader));
		} catch (SignatureInvalidModelBuildException si) {
			// Each failure type is mapped to its own DGWS fault code; assertion(true, ...) always
			// throws, so no catch branch falls through.
			DGWSUtil.assertion(true, si.getMessage(), "invalid_signature");
		} catch (ModelBuildException mbe) {
			DGWSUtil.assertion(true, mbe.getMessage(), "invalid_signature");
		} catch (PKIException pki) {
			DGWSUtil.assertion(true, pki.getMessage(), "invalid_certificate");
		} catch (Exception e) {
			DGWSAnnotatedProvider.logger.debug("Error marshalling DGWS headers.", e);
			DGWSUtil.assertion(true, e.getMessage(), "unknown error");
		}
		// Not reached in practice, since every catch branch throws.
		return null;
	}

	
	//*** OPEN SOAP ***/
	
	static Marshaller createMarshaller(JAXBContext jaxbContext) throws JAXBException {
		Marshaller marshaller = jaxbContext.createMarshaller();
		// This property is specific to the JAXB reference implementation and sets the namespace
		// prefixes used when the headers are marshalled.
		marshaller.setProperty("com.sun.xml.bind.namespacePrefixMapper", new SealNamespacePrefixMapper());
		return marshaller;
	}
}
