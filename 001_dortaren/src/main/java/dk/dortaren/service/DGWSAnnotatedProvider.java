/*
 * Validates the incoming DGWS security and Medcom headers, copies facts from the verified ID card
 * into the invocation context and builds the headers of a reply. validate runs a fixed sequence:
 * presence checks, assertion conditions, non-repudiation, signature verification (which yields the
 * ID card), then card version, security level, expiry, maximum age, timestamp time zones and the
 * whitelist. The SOSI factory and JAXB context are built once per instance and reused by each call
 * to validate. The static helpers let the interceptor replace holder values with reply headers
 * after the call and manage the log NDC.
 */
package dk.dortaren.service;

import dk.medcom.dgws._2006._04.dgws_1_0.DGWSFault;
import dk.medcom.dgws._2006._04.dgws_1_0.FlowStatus;
import dk.medcom.dgws._2006._04.dgws_1_0.Header;
import dk.medcom.dgws._2006._04.dgws_1_0.Linking;
import dk.dortaren.util.DateUtil;
import dk.sosi.seal.SOSIFactory;
import dk.sosi.seal.model.AuthenticationLevel;
import dk.sosi.seal.model.IDCard;
import dk.sosi.seal.model.RequestHeader;
import dk.sosi.seal.model.SignatureUtil;
import dk.sosi.seal.model.SystemIDCard;
import dk.sosi.seal.model.SystemInfo;
import dk.sosi.seal.model.UserIDCard;
import dk.sosi.seal.model.UserInfo;
import dk.sosi.seal.pki.Federation;
import dk.sosi.seal.pki.SOSIFederation;
import dk.sosi.seal.pki.SOSITestFederation;
import dk.sosi.seal.pki.impl.HashMapCertificateCache;
import dk.sosi.seal.vault.EmptyCredentialVault;
import dk.sosi.seal.xml.XmlUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.UUID;

import javax.enterprise.context.ApplicationScoped;
import javax.interceptor.InvocationContext;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.ws.Holder;

import oasis.names.tc.saml._2_0.assertion.Conditions;

import org.apache.log4j.Logger;
import org.apache.log4j.NDC;
import org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0.Security;
import org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_utility_1_0.Timestamp;

/**
 * Provider responsible for the actual work regarding DGWS implementation.
 */
@ApplicationScoped
public class DGWSAnnotatedProvider {
    static final Logger logger = Logger.getLogger(DGWSAnnotatedProvider.class);

    /**
     * Field initializers run before the constructor body, so createSOSIFactory is called before
     * any subclass field is set; an override must not rely on its own fields.
     */
    private SOSIFactory factory = createSOSIFactory(); 
    private JAXBContext jaxbContext;

    public DGWSAnnotatedProvider() {
        // Create reusable jaxb context
        createJaxbContext();
    }

    /**
     * If the context cannot be created the exception is dropped and the field stays null, which is
     * what validateSignature then receives.
     */
    private void createJaxbContext() {
        try {
            jaxbContext = JAXBContext.newInstance(Security.class, Header.class);
        } catch (JAXBException e) {
            // ignore
        }
    }


    public void validate(Security wsseHeader, Header medcomHeader, SecurityCheck securityCheck,
            InvocationContext ctx) throws DGWSFault {

        // A single instant is used, so the assertion conditions and the ID card expiry are checked
        // against the same time.
        Calendar now = Calendar.getInstance();

        // valider eksistens af sikkerhedsheaderen
        DGWSUtil.assertion(wsseHeader == null, "Security header is missing",
                "missing_required_header");
        // The null checks come first because the following steps dereference both headers and the
        // assertion.
        DGWSUtil.assertion(wsseHeader.getAssertion() == null,
                "Assertion is missing in security header",
                "missing_required_header");
        DGWSUtil.assertion(medcomHeader == null, "Medcom header is missing",
                "missing_required_header");

        // valider betingelser (conditions) i security headeren.
        DGWSValidator.validateConditions(now, wsseHeader.getAssertion().getConditions());

        // validate of non repudiation
        DGWSValidator.validateNonRepudiation(medcomHeader);

        // Valider signatur
        RequestHeader requestHeader = DGWSValidator.validateSignature(jaxbContext, factory, wsseHeader, medcomHeader);
        
        // The ID card is taken from the RequestHeader returned by validateSignature, so every card
        // check below runs only after the signature check has returned.
        IDCard idCard = requestHeader.getIDCard();
        DGWSValidator.validateIDCardVersion(idCard);
        DGWSValidator.validateSecurityLevel(idCard, medcomHeader, securityCheck.requiredSecurity());
        DGWSValidator.validateIDCardExpiration(now, idCard);
        DGWSValidator.validateIDCardMaxAge(idCard, securityCheck.maxCardAge());
        DGWSValidator.validateDateTimeZones(wsseHeader);
        validateWhitelist(wsseHeader, securityCheck.whitelistKey());
        
        // The context is written only after every check has returned, so nothing is stored for a
        // request whose checks throw.
        extractSystemInfoAndSaveInContext(idCard, ctx);
        extractUserInfoAndSaveInContext(idCard, ctx);
        extractActualSecurityLevelAndSaveInContext(idCard, ctx);
    }

    /**
     * Only cards at authentication level 3 or higher are cast to SystemIDCard. Below that, or
     * without a context, nothing is stored.
     */
    private void extractSystemInfoAndSaveInContext(IDCard idCard, InvocationContext ctx) throws DGWSFault {

        if (idCard == null || ctx == null || idCard.getAuthenticationLevel().getLevel() < SecurityLevel.VOCES_TRUSTED_SYSTEM.getLevel()) {
            // can't extract system info - do nothing
            return;
        }

        SystemIDCard systemIDCard = (SystemIDCard) idCard;
        SystemInfo systemInfo = systemIDCard.getSystemInfo();

        DGWSUtil.setSystemInfo(ctx, systemInfo);
    }

    private void extractUserInfoAndSaveInContext(IDCard idCard, InvocationContext ctx) throws DGWSFault {

        // Cards at level 4 or higher are cast to UserIDCard, unless there is no context to store in.
        // Any exception while casting or reading the user info becomes an invalid_idcard fault.
        if (idCard == null || ctx == null || idCard.getAuthenticationLevel().getLevel() < SecurityLevel.MOCES_TRUSTED_USER.getLevel()) {
            // can't extract user info - do nothing
            return;
        }

        try {
            UserIDCard userIDCard = (UserIDCard) idCard;
            UserInfo userInfo = userIDCard.getUserInfo();

            DGWSUtil.setUserInfo(ctx, userInfo);
            // The CPR is stored separately under IDCARD_CPR_KEY, which DGWSAuthLevelInterceptor
            // reads to compare with the HSUID acting user.
            DGWSUtil.setContextData(ctx, DGWSUtil.IDCARD_CPR_KEY, userInfo.getCPR());
        } catch (Exception e) {
            throw new DGWSFault("Kan ikke finde brugers CPR-nummer i ID-kortet", "invalid_idcard");
        }
    }

    /**
     * Unlike the other two extractors this one has no level threshold, so every accepted card
     * records its level; the int is stored boxed under IDCARD_LEVEL_KEY, where
     * DGWSAuthLevelInterceptor reads it back as an Integer.
     */
    private void extractActualSecurityLevelAndSaveInContext(IDCard idCard, InvocationContext ctx) {
        AuthenticationLevel authenticationLevel = idCard.getAuthenticationLevel();
        int idCardLevel = authenticationLevel.getLevel();
        if (ctx != null) {
            DGWSUtil.setAuthenticationLevel(ctx, authenticationLevel);
            DGWSUtil.setContextData(ctx, DGWSUtil.IDCARD_LEVEL_KEY, idCardLevel);
        }
    }

    /**
     * Creates an outgoing DGWS header with FlowStatus set to either
     * flow_finalized_succesfully or flow_running depending on the value of
     * hasFailed.
     */
    public static void setMedcomHeaderToOutgoing(Holder<Header> medcomHeader, int maxAge, boolean hasFailed) {
        // The incoming header is only read: flow id and InResponseToMessageID come from it, the
        // reply gets a new nonce as its message id, and the holder is then pointed at the new
        // header.
        Header medcom = new Header();
        medcom.setFlowStatus(hasFailed ? FlowStatus.flow_running : FlowStatus.flow_finalized_succesfully);
        Linking linking = new Linking();
        linking.setFlowID(getOrCreateFlowId(medcomHeader.value));
        linking.setInResponseToMessageID(DGWSUtil.getMessageIdOrNull(medcomHeader.value));
        linking.setMessageID(XmlUtil.createNonce());
        medcom.setLinking(linking);

        addServiceNotAfter(medcom, maxAge);

        medcomHeader.value = medcom;
    }

    /**
     * Returns the incoming flow id when it has visible characters; a null, empty or blank id such
     * as "  ", or an exception while reading, yields a new id of the form urn:uuid: followed by a
     * random UUID, which is logged with the incoming message id.
     */
    static String getOrCreateFlowId(Header medcomHeader) {
        String flowId = null;
        try {
            if (medcomHeader != null && medcomHeader.getLinking() != null) {
                flowId = medcomHeader.getLinking().getFlowID();
            }
        } catch (Exception e) {
            // a new flowId is created below
        }
        
        if (flowId == null || flowId.trim().isEmpty()) {
            flowId = "urn:uuid:" + UUID.randomUUID();
            logger.info("No flowId found in message id: " + DGWSUtil.getMessageIdOrNull(medcomHeader) + ". Creating and using flowId: " + flowId);
        }
        
        return flowId;
    }


    /**
     * maxAge is written as its decimal string, so 8 becomes "8", under Namespace.SERVICE_NOT_AFTER
     * in the header's extra attributes.
     */
    public static void addServiceNotAfter(Header medcomHeader, int maxAge) {
        try {
            medcomHeader.getOtherAttributes().put(Namespace.SERVICE_NOT_AFTER, maxAge + "");
        } catch (Exception e) {
            // the attribute is optional
        }
    }

    /**
     * Creates an outgoing DGWS security header with a new timestamp.
     */
    public static void setSecurityHeaderToOutgoing(Holder<Security> securityHeader) throws DatatypeConfigurationException {
        // The new header carries only a Timestamp whose Created value is the current time; it
        // replaces the incoming security header in the holder.
        Security security = new Security();

        Timestamp timestamp = new Timestamp();
        timestamp.setCreated(DateUtil.dateToXmlGregorianCalendar(new Date()));
        security.setTimestamp(timestamp);
        securityHeader.value = security;
    }

    /**
     * Extracts the Medcom CareProviderID from a Security header.
     * 
     * @param wsseHeader
     *            the Security header.
     * @return the CareProviderID attribute value.
     */
    public static String getInvokerId(Security wsseHeader) {
        return DGWSUtil.findAttribute(wsseHeader, "SystemLog", "medcom:CareProviderID");
    }

    /**
     * These package-private methods delegate to DGWSValidator. The whitelist check, which validate
     * also runs, asks this provider's isAllowed, so a subclass can override the lookup.
     */
    void validateWhitelist(Security wsseHeader, String whitelistKey) throws DGWSFault {
        DGWSValidator.validateWhitelist(wsseHeader, whitelistKey, this);
    }

    /**
     * validate calls DGWSValidator directly rather than these wrappers, so overriding one of them
     * does not change validate; only validateWhitelist is reached from it.
     */
    void validateNonRepudiation(Header medcomHeader) throws DGWSFault {
        DGWSValidator.validateNonRepudiation(medcomHeader);
    }

    void validateSecurityLevel(IDCard idCard, Header medcomHeader,
            SecurityLevel requiredSecurity) throws DGWSFault {
        DGWSValidator.validateSecurityLevel(idCard, medcomHeader, requiredSecurity);
    }

    void validateIDCardMaxAge(IDCard idCard, int maxAge) throws DGWSFault {
    	DGWSValidator.validateIDCardMaxAge(idCard, maxAge);
    }

    void validateConditions(Calendar now, Conditions conditions) throws DGWSFault {
        DGWSValidator.validateConditions(now, conditions);
    }

    protected boolean isAllowed(String id, String whitelistKey) {
        return Whitelist.isAllowed(id, whitelistKey);
    }

    protected SOSIFactory createSOSIFactory() {
        Properties properties = SignatureUtil.setupCryptoProviderForJVM();
        Federation selectedFederation;
        // Boolean.parseBoolean is true only for "true" in any letter case, so a null or misspelled
        // sts.test.mode selects the production SOSIFederation.
        if (Boolean.parseBoolean(ApplicationConfig.ApplicationRequiredKey.STS_TEST_MODE.getValue())) {
        	selectedFederation = new SOSITestFederation(properties, new HashMapCertificateCache());
        } else {
        	selectedFederation = new SOSIFederation(properties, new HashMapCertificateCache()); 
        }
        return new SOSIFactory(selectedFederation, new EmptyCredentialVault(), properties);
    }

    /**
     * Pushes exactly one NDC entry per call: the incoming flow id, or "no-flow-id" when the
     * header, its linking or the id is missing or blank. NDC is kept per thread, which is why the
     * interceptor clears it before pushing.
     */
    public static void populateFlowId(Holder<Header> medcomHeader) {
        String flowId = null;
        try {
            if (medcomHeader != null && medcomHeader.value != null && medcomHeader.value.getLinking() != null) {
                flowId = medcomHeader.value.getLinking().getFlowID();
            }
        } catch (Exception e) {
            // falls back to "no-flow-id" below
        }
        
        if (flowId != null && !flowId.trim().isEmpty()) {
            NDC.push(flowId);
        } else {
            NDC.push("no-flow-id");
        }
    }

    public static void clearAndRemoveNDCContext() {
        DGWSUtil.clearAndRemoveNDCContext();
    }

    public static Holder<Header> copyMedcomHeader(Header medcomHeader) {
        return MedcomHeaderCopier.copy(medcomHeader);
    }
    
    public static Holder<Header> copyMedcomHeaderWithNewMessageId(Header medcomHeader) {
    	return DGWSUtil.copyMedcomHeaderWithNewMessageId(medcomHeader);
    }
}
