/*
 * Obtains a system ID card from a security token service and builds test requests around it. The
 * constructor first builds a SOSIFactory from test federation settings and a key store. It then
 * sends a security token request and stores the response. getTestDocument later copies that
 * response's ID card, DGWS version and flow ID into a new request and adds an HSUID header built
 * from fixed attributes. sendRequestToSTS does the HTTP exchange, checks the reply signature for
 * two trusted authentication levels, and deserializes the reply with the same factory.
 */
package dk.dortaren.hsuid;

import dk.dortaren.hsuid._2016._08.hsuid_1_1.HsuidHeader;
import dk.dortaren.util.Resource;
import dk.sosi.seal.SOSIFactory;
import dk.sosi.seal.model.AuthenticationLevel;
import dk.sosi.seal.model.CareProvider;
import dk.sosi.seal.model.Request;
import dk.sosi.seal.model.SecurityTokenRequest;
import dk.sosi.seal.model.SecurityTokenResponse;
import dk.sosi.seal.model.SignatureUtil;
import dk.sosi.seal.model.SystemIDCard;
import dk.sosi.seal.pki.Federation;
import dk.sosi.seal.pki.SOSITestFederation;
import dk.sosi.seal.pki.impl.intermediate.HashMapIntermediateCertificateCache;
import dk.sosi.seal.vault.CredentialVault;
import dk.sosi.seal.vault.FileBasedCredentialVault;
import dk.sosi.seal.xml.XmlUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

import javax.xml.bind.JAXBException;
import javax.xml.bind.PropertyException;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class STSUtil {
    /**
     * Care provider name and CVR number shared by the first token request and getCareProvider, so
     * both ID cards describe the same organisation.
     */
    private static final String ORG_NAME = "NETS DANID A/S - TU VOCES gyldig";
    private static final String CVR_NUMBER = "30808460";

    /**
     * Set once by the constructor; getTestDocument reads it, and getSecurityTokenResponse never
     * replaces it.
     */
    private SecurityTokenResponse securityTokenResponse;
    private SOSIFactory factory;
    /**
     * Default endpoint, used unless the system property sts.url is set.
     */
    private final String STS_URL = "http://test1.ekstern-test.nspop.dk:8080/sts/services/NewSecurityTokenService";

    /**
     * The factory must be assigned before the request is sent, because building the ID card and
     * validating the reply both read it.
     */
    public STSUtil() throws Exception {
        this.factory = createSOSIFactory();
        this.securityTokenResponse = createAndSendSecurityTokenRequest();
    }

    /**
     * Builds a system ID card for the fixed care provider with the vault's system certificate and
     * sends it. A SOAP fault in the reply becomes an IllegalArgumentException, so a constructed
     * instance holds only a non-fault response.
     */
    private SecurityTokenResponse createAndSendSecurityTokenRequest() throws Exception {

        CareProvider careProvider = new CareProvider("medcom:cvrnumber", CVR_NUMBER, ORG_NAME);
        SystemIDCard systemIDCard = factory.createNewSystemIDCard("SOSITEST", careProvider, AuthenticationLevel.VOCES_TRUSTED_SYSTEM, null, null, factory.getCredentialVault().getSystemCredentialPair().getCertificate(), null);
        SecurityTokenRequest securityTokenRequest = factory.createNewSecurityTokenRequest();
        securityTokenRequest.setIDCard(systemIDCard);

        SecurityTokenResponse securityTokenResponse = sendRequestToSTS(securityTokenRequest);
        if (securityTokenResponse.isFault()) {
            throw new IllegalArgumentException("Fault from STS: " + securityTokenResponse.getFaultString());

        }
        return securityTokenResponse;
    }

    /**
     * One properties object, carrying the issuer, configures the test federation, the file-based
     * vault and the factory alike. The federation uses an in-memory intermediate certificate
     * cache, and the vault is loaded from a key store on the classpath.
     */
    private static SOSIFactory createSOSIFactory() throws FileNotFoundException {
        Properties properties = SignatureUtil.setupCryptoProviderForJVM();
        String issuer = "TESTSTS";
        properties.setProperty("sosi:issuer", issuer);

        Federation testFederation = new SOSITestFederation(properties, new HashMapIntermediateCertificateCache());
        File keyStoreFile = Resource.getFile(STSUtil.class, "/jks/validVocesVault.jks");
        CredentialVault credentialVault = new FileBasedCredentialVault(properties, keyStoreFile, "Test1234");
        return new SOSIFactory(testFederation, credentialVault, properties);
    }

    /**
     * Reuses the stored token response, so the request carries the card issued by the service
     * rather than a locally built one.
     */
    private Request createRequestBasedOnSecurityTokenResponse() throws Exception {
        Request request = factory.createNewRequest(false, "1234");
        request.setIDCard(securityTokenResponse.getIDCard());
        request.setDGWSVersion(securityTokenResponse.getDGWSVersion());
        request.setFlowID(securityTokenResponse.getFlowID());

        return request;
    }

    /**
     * Sends a new token request with a freshly built system ID card on each call and returns the
     * reply without storing it. Unlike the constructor path, a fault reply is returned here rather
     * than thrown.
     */
    public SecurityTokenResponse getSecurityTokenResponse() throws Exception {

        SecurityTokenRequest securityTokenRequest = factory.createNewSecurityTokenRequest();
        securityTokenRequest.setIDCard(this.getSystemIDCard());
        return sendRequestToSTS(securityTokenRequest);
    }

    public CareProvider getCareProvider() {
        return new CareProvider("medcom:cvrnumber",CVR_NUMBER,ORG_NAME);
    }

    /**
     * The HSUID element is added as a non-SOSI header before serialization, so it is part of the
     * returned DOM document.
     */
    public Document getTestDocument() throws Exception {
        Request request = createRequestBasedOnSecurityTokenResponse();
        request.addNonSOSIHeader(getHSUIDheaderAsDomElement(getHSUIDAttributes()));

        return request.serialize2DOMDocument();
    }

    public SystemIDCard getSystemIDCard() {
        return factory.createNewSystemIDCard("SOSITEST", this.getCareProvider(), AuthenticationLevel.VOCES_TRUSTED_SYSTEM, null, null, factory.getCredentialVault().getSystemCredentialPair().getCertificate(), null);
    }

    /**
     * Fixed sample values, including two organisation identifiers in different formats and consent
     * override set to true; a new mutable list is built on each call.
     */
    private ArrayList<Attribute> getHSUIDAttributes() {

        return new ArrayList<>(Arrays.asList(
                new UserTypeAttribute(false),
                new ActingUserCivilRegistrationNumberAttribute("2222222222"),
                new OrganisationIdentifierAttribute("1234", OrganisationIdentifierAttribute.LegalFormatNames.SOR),
                new OrganisationIdentifierAttribute("2345", OrganisationIdentifierAttribute.LegalFormatNames.SHAK),
                new ResponsibleUserCivilRegistrationNumberAttribute("4444444444"),
                new ResponsibleUserAuthorizationCodeAttribute("AABBCC"),
                new ConsentOverrideAttribute(true),
                new SystemVendorNameAttribute("MySystemVendorName"),
                new SystemNameAttribute("MySystemName"),
                new SystemVersionAttribute("2.0"),
                new OperationsOrganisationNameAttribute("MyOperationsOrgName")
        ));
    }

    /**
     * Wraps the attributes in an HsuidHeader under a fixed issuer and converts it to a DOM element
     * that the request can carry.
     */
    private Element getHSUIDheaderAsDomElement(ArrayList<Attribute> attributes) throws PropertyException, JAXBException, ParserConfigurationException {

        HsuidHeader header = HealthcareServiceUserIdentificationHeaderUtil.createHealthcareServiceUserIdentificationHeader("my-issuer",attributes);
        return HealthcareServiceUserIdentificationHeaderDOMUtil.elementFromHeader(header);

    }

   /**
    * Posts the serialized request, reads the whole reply and checks its signature when the
    * reported level calls for it. The reply text is then turned into a SecurityTokenResponse by
    * the factory.
    */
   private SecurityTokenResponse sendRequestToSTS(SecurityTokenRequest securityTokenRequest) throws Exception {

        String SERVER = System.getProperty("sts.url",STS_URL);

        Properties properties = SignatureUtil.setupCryptoProviderForJVM();


        Document doc = securityTokenRequest.serialize2DOMDocument();
        try {

            URL url = new URL(SERVER);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("SOAPAction", "");
            OutputStream outputStream = connection.getOutputStream();
            try (Writer writer = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8)) {
                // The request DOM is turned to text, parsed again with the crypto properties and
                // turned back to text before it is written as UTF-8.
                String xml = XmlUtil.node2String(XmlUtil.readXml(properties, XmlUtil.node2String(doc, false, true), false), false, true);

                writer.write(xml);
                writer.flush();
            }


            InputStream inputStream = connection.getInputStream();

            // Lines are joined without separators, so the reply's line breaks are dropped before
            // parsing.
            String total = "";
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    total += line;
                }
            }


            Document returnDoc = XmlUtil.readXml(properties, total, true);

            // A SOAP Fault element anywhere in the reply skips the signature check, but the fault
            // is still deserialized and returned to the caller.
            boolean isFault = returnDoc.getElementsByTagNameNS("http://schemas.xmlsoap.org/soap/envelope/", "Fault").getLength() > 0;

            if (!isFault) {
                // Stays -1 when no matching SAML attribute is found, which leads into the
                // no-validation branch below.
                int authlvl = -1;

                NodeList attributes = returnDoc.getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:assertion", "Attribute");
                for (int i = 0; i < attributes.getLength(); i++) {
                    Node elmAttr = attributes.item(i);
                    // Matches on the value of the first XML attribute of each SAML Attribute
                    // element and reads the level from the text of its first grandchild. The loop
                    // stops at the first match.
                    if ("sosi:AuthenticationLevel".equals(elmAttr.getAttributes().item(0).getNodeValue())) {
                        authlvl = Integer.parseInt(elmAttr.getFirstChild().getFirstChild().getNodeValue());
                        break;
                    }

                }
                // Only the MOCES trusted user and VOCES trusted system levels get a signature
                // check; any other level, including -1, just prints a message.
                if ((AuthenticationLevel.MOCES_TRUSTED_USER.getLevel() != authlvl) && (AuthenticationLevel.VOCES_TRUSTED_SYSTEM.getLevel() != authlvl)) {
                    System.out.println("No validation");
                } else {
                    // Validates the first XML signature in the reply against the federation and
                    // vault; a failed check throws before anything is deserialized.
                    Node elmSignature = returnDoc.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature").item(0);
                    if (!SignatureUtil.validate(elmSignature, factory.getFederation(), this.factory.getCredentialVault(), true)) {
                        throw new IllegalArgumentException("Validation failed");
                    }
                }
            }
            XmlUtil.readXml(properties, total, true);
            return factory.deserializeSecurityTokenResponse(total);

        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }

    }


}
