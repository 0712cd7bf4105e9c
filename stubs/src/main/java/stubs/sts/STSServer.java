// Stand-in: STS replacement (local SecurityTokenService issuing ID cards signed by the test STS key) for the integration tests.
package stubs.sts;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import dk.sosi.seal.SOSIFactory;
import dk.sosi.seal.model.AuthenticationLevel;
import dk.sosi.seal.model.IDCard;
import dk.sosi.seal.model.SecurityTokenRequest;
import dk.sosi.seal.model.SignatureConfiguration;
import dk.sosi.seal.model.SignatureUtil;
import dk.sosi.seal.model.SystemIDCard;
import dk.sosi.seal.model.SystemInfo;
import dk.sosi.seal.model.UserIDCard;
import dk.sosi.seal.modelbuilders.ModelBuildException;
import dk.sosi.seal.modelbuilders.SignatureInvalidModelBuildException;
import dk.sosi.seal.pki.PKIException;
import dk.sosi.seal.pki.SOSITestFederation;
import dk.sosi.seal.pki.impl.HashMapCertificateCache;
import dk.sosi.seal.vault.FileBasedCredentialVault;
import dk.sosi.seal.xml.XmlUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class STSServer {
    private static final String PATH = "/sts/services/NewSecurityTokenService";
    private static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String WST = "http://schemas.xmlsoap.org/ws/2005/02/trust";
    private static final String SAML = "urn:oasis:names:tc:SAML:2.0:assertion";
    private static final String DS = "http://www.w3.org/2000/09/xmldsig#";

    private final Properties properties = SignatureUtil.setupCryptoProviderForJVM();
    private final SOSIFactory factory;

    private STSServer() throws IOException {
        properties.setProperty("sosi:issuer", "TESTSTS");
        Path keystore = Files.createTempFile("sts", ".jks");
        keystore.toFile().deleteOnExit();
        try (InputStream in = STSServer.class.getResourceAsStream("/stubs/sts.jks")) {
            Files.copy(in, keystore, StandardCopyOption.REPLACE_EXISTING);
        }
        factory = new SOSIFactory(new SOSITestFederation(properties, new HashMapCertificateCache()),
                new FileBasedCredentialVault(properties, keystore.toFile(), "Test1234"), properties);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        STSServer sts = new STSServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext(PATH, sts::handle);
        server.start();
        System.out.println("STS stand-in listening on http://localhost:" + port + PATH);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String answer;
        int status = 200;
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                throw new IllegalArgumentException("Only POST is supported");
            }
            answer = issue(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            status = 500;
            answer = fault(e.getMessage() != null ? e.getMessage() : e.toString());
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Checks the request card's signature and certificate, and answers a new card signed by the STS. */
    private String issue(String xml) {
        Document request = XmlUtil.readXml(properties, xml, false);
        if (request.getElementsByTagNameNS(DS, "Signature").getLength() == 0) {
            throw new IllegalArgumentException("Authentication failed: ID card has no signature");
        }
        IDCard card;
        try {
            card = factory.deserializeRequestHeader(xml).getIDCard();
        } catch (SignatureInvalidModelBuildException e) {
            throw new IllegalArgumentException("Authentication failed: signature invalid");
        } catch (ModelBuildException | PKIException e) {
            throw new IllegalArgumentException("Authentication failed: " + e.getMessage());
        }
        String subject = request.getElementsByTagNameNS(SAML, "NameID").item(0).getTextContent();
        SystemInfo system = ((SystemIDCard) card).getSystemInfo();
        AuthenticationLevel level = card.getAuthenticationLevel();
        IDCard issued = card instanceof UserIDCard user
                ? factory.createNewUserIDCard(system.getITSystemName(), user.getUserInfo(), system.getCareProvider(),
                        level, null, null, null, subject)
                : factory.createNewSystemIDCard(system.getITSystemName(), system.getCareProvider(), level, null, null,
                        null, subject);
        SecurityTokenRequest holder = factory.createNewSecurityTokenRequest();
        holder.setIDCard(issued);
        Document signed = holder.serialize2DOMDocument();
        SignatureUtil.sign(factory.getSignatureProvider(), signed,
                new SignatureConfiguration(new String[] {"IDCard"}, "IDCard", "id"));
        Document response = envelope("<wst:RequestSecurityTokenResponse xmlns:wst=\"" + WST + "\">"
                + "<wst:RequestedSecurityToken/></wst:RequestSecurityTokenResponse>");
        Element token = (Element) response.getElementsByTagNameNS(WST, "RequestedSecurityToken").item(0);
        token.appendChild(response.importNode(signed.getElementsByTagNameNS(SAML, "Assertion").item(0), true));
        return XmlUtil.node2String(response);
    }

    private String fault(String message) {
        Document response = envelope("<soap:Fault><faultcode>soap:Client</faultcode><faultstring/></soap:Fault>");
        response.getElementsByTagName("faultstring").item(0).setTextContent(message);
        return XmlUtil.node2String(response);
    }

    private Document envelope(String body) {
        return XmlUtil.readXml(properties,
                "<soap:Envelope xmlns:soap=\"" + SOAP + "\"><soap:Body>" + body + "</soap:Body></soap:Envelope>", false);
    }
}
