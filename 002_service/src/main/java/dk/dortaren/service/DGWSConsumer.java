/*
 * Gets ID cards from an STS over HTTP and turns a valid card into the JAXB Security and Medcom
 * headers of a DGWS call. The constructor only resolves the keystore path. initialise must run
 * before any request, since it builds the SOSIFactory from the keystore and its password.
 * getValidDGWSHeaders keeps the last card and asks the STS again only when there is none or it is
 * outside its validity time. requestSecurityToken posts a system card request and deserializes the
 * answer, raising STSException on a fault. setupConnection, request and logEarlyWarning are
 * protected and can be overridden.
 */
package dk.dortaren.service;

import dk.dortaren.util.ConfigInterface;
import dk.medcom.dgws._2006._04.dgws_1_0.Header;
import dk.sosi.seal.SOSIFactory;
import dk.sosi.seal.model.AuthenticationLevel;
import dk.sosi.seal.model.CareProvider;
import dk.sosi.seal.model.IDCard;
import dk.sosi.seal.model.Request;
import dk.sosi.seal.model.SecurityTokenRequest;
import dk.sosi.seal.model.SecurityTokenResponse;
import dk.sosi.seal.model.SignatureUtil;
import dk.sosi.seal.pki.SOSITestFederation;
import dk.sosi.seal.pki.impl.HashMapCertificateCache;
import dk.sosi.seal.vault.FileBasedCredentialVault;
import dk.sosi.seal.xml.XmlUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0.Security;
import org.w3c.dom.Document;

/**
 * Gets a system ID card from the STS, signed with the configured keystore's certificate, and builds
 * the DGWS headers for a call with it.
 */
public class DGWSConsumer {
    private static final Logger logger = Logger.getLogger(DGWSConsumer.class);
    /** A certificate that expires within this time gives an early warning. */
    private static final long EARLY_WARNING_MILLIS = TimeUnit.DAYS.toMillis(30);

    private final ConfigInterface config;
    private final File keystore;
    /**
     * Crypto provider settings from SignatureUtil; the credential vault, the federation and the
     * factory all share them.
     */
    private final Properties properties = SignatureUtil.setupCryptoProviderForJVM();
    /**
     * Null until initialise runs; requestSecurityToken, getValidDGWSHeaders and getCertificate all
     * dereference it.
     */
    private SOSIFactory factory;
    /**
     * The cached ID card, which getValidDGWSHeaders reuses until it is no longer valid in time.
     */
    private IDCard idCard;

    /**
     * Fails with a ConfigException when the configuration or its keystore cannot be read.
     */
    public DGWSConsumer(ConfigInterface config) {
        this.config = config;
        this.keystore = config.getRelativeFile(RequiredClientKey.STS_KEYSTORE);
    }

    public void initialise() {
        FileBasedCredentialVault vault = new FileBasedCredentialVault(properties, keystore, config.getProperty(RequiredClientKey.STS_KEYSTORE_PW));
        // Certificates of the test federation are kept in a HashMapCertificateCache in memory.
        factory = new SOSIFactory(new SOSITestFederation(properties, new HashMapCertificateCache()), vault, properties);
    }

    public IDCard requestSecurityToken() throws Exception {
        return requestSecurityToken(null);
    }

    /**
     * Sends a signed request for a level 3 system ID card to the STS and returns the card it
     * answers with, after its signature has been checked.
     */
    public IDCard requestSecurityToken(String flowId) throws Exception {
        logger.debug("Requesting ID card for flow " + flowId);
        // The care provider of the card comes from three settings: its id type, its id and its
        // name.
        CareProvider careProvider = new CareProvider(config.getProperty(RequiredClientKey.IDCARD_CAREPROVIDER_ID_TYPE),
                config.getProperty(RequiredClientKey.IDCARD_CAREPROVIDER_ID), config.getProperty(RequiredClientKey.IDCARD_CAREPROVIDER_NAME));
        SecurityTokenRequest securityTokenRequest = factory.createNewSecurityTokenRequest();
        // The requested card is a system card at VOCES_TRUSTED_SYSTEM that carries the system
        // certificate from the vault.
        securityTokenRequest.setIDCard(factory.createNewSystemIDCard(config.getProperty(RequiredClientKey.IDCARD_SYSTEM_NAME), careProvider,
                AuthenticationLevel.VOCES_TRUSTED_SYSTEM, null, null, getCertificate(), null));
        String response;
        try {
            URLConnection connection = setupConnection();
            request(securityTokenRequest, connection, properties);
            response = readResponse(connection);
        } catch (ConnectException e) {
            // Only connection failures are rewrapped, so the message names the endpoint; other
            // IOExceptions pass through unchanged.
            throw new ConnectException("Unable to connect to the STS at " + getSTSServerEndpoint() + ": " + e.getMessage());
        }
        // The body is deserialized whatever the HTTP status was, so a SOAP fault that arrived with
        // an error status still reaches isFault.
        SecurityTokenResponse securityTokenResponse = factory.deserializeSecurityTokenResponse(response);
        if (securityTokenResponse.isFault()) {
            throw new STSException(securityTokenResponse.getFaultString());
        }
        return securityTokenResponse.getIDCard();
    }

    protected URLConnection setupConnection() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(getSTSServerEndpoint()).openConnection();
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        // The SOAPAction value is quoted, as SOAP 1.1 requires.
        connection.setRequestProperty("SOAPAction", "\"Issue\"");
        return connection;
    }

    protected void request(SecurityTokenRequest securityTokenRequest, URLConnection connection, Properties properties) throws IOException {
        String xml = XmlUtil.node2String(securityTokenRequest.serialize2DOMDocument(), false, true);
        // Closing the stream ends the request body; HttpURLConnection sends the request at the
        // latest when readResponse asks for the status code.
        try (OutputStream outputStream = connection.getOutputStream()) {
            outputStream.write(xml.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * A SOAP fault comes with HTTP status 500, so its body is read from the error stream.
     */
    private static String readResponse(URLConnection connection) throws IOException {
        // Any status of 400 or above reads the error stream, not only 500; a connection that is
        // not HTTP is always read normally.
        boolean failed = connection instanceof HttpURLConnection && ((HttpURLConnection) connection).getResponseCode() >= 400;
        try (InputStream inputStream = failed ? ((HttpURLConnection) connection).getErrorStream() : connection.getInputStream()) {
            return new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * The headers for a call in the given flow. The ID card is reused while it is valid, else a new
     * one is requested from the STS.
     */
    public DGWSHeaderWrapper getValidDGWSHeaders(String flowId) throws Exception {
        // A card is fetched on the first call and again whenever the cached card is outside its
        // validity period.
        if (idCard == null || !idCard.isValidInTime()) {
            idCard = requestSecurityToken(flowId);
            X509Certificate certificate = getCertificate();
            // Thirty days of early warning: a certificate expiring in 20 days logs a warning each
            // time a new card is fetched, one expiring in 40 days does not.
            if (certificate.getNotAfter().getTime() < System.currentTimeMillis() + EARLY_WARNING_MILLIS) {
                logEarlyWarning(certificate.getNotAfter(), certificate.getSubjectDN().getName());
            }
        }
        Request request = factory.createNewRequest(false, flowId);
        request.setIDCard(idCard);
        // Serializing the whole request gives one document that holds both headers, and each
        // converter takes its own header from it.
        Document document = request.serialize2DOMDocument();
        return new DGWSHeaderWrapper(HeaderConverter.SECURITY.documentToJaxb(Security.class, document),
                HeaderConverter.MEDCOM.documentToJaxb(Header.class, document));
    }

    /**
     * Overridable hook, called with the certificate's expiry date and its subject name.
     */
    protected void logEarlyWarning(Date notAfter, String subjectDN) {
        logger.warn("The certificate " + subjectDN + " expires " + notAfter + ". Renew it.");
    }

    public SOSIFactory getFactory() {
        return factory;
    }

    public X509Certificate getCertificate() {
        // The system certificate from the keystore loaded in initialise.
        return factory.getCredentialVault().getSystemCredentialPair().getCertificate();
    }

    public String getSTSServerEndpoint() {
        return config.getProperty(RequiredClientKey.STS_ENDPOINT);
    }
}
