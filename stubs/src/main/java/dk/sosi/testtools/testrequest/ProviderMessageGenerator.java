// Stand-in: SOSI test tools replacement (re-signs an ID card with an untrusted issuer's key) for the provider ITs.
package dk.sosi.testtools.testrequest;

import dk.sosi.seal.model.SignatureConfiguration;
import dk.sosi.seal.model.SignatureUtil;
import dk.sosi.seal.vault.FileBasedCredentialVault;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ProviderMessageGenerator {
    private static final String SAML = "urn:oasis:names:tc:SAML:2.0:assertion";
    private static final String DS = "http://www.w3.org/2000/09/xmldsig#";

    private final Properties properties;

    public ProviderMessageGenerator(Properties properties) {
        this.properties = properties;
    }

    /** Replaces the ID card's signature by one made with the self-signed key in /stubs/untrusted.jks. */
    public void generateIDCardSTSCertInvalidIssuer(Document doc) {
        Element assertion = (Element) doc.getElementsByTagNameNS(SAML, "Assertion").item(0);
        for (Node n = assertion.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (DS.equals(n.getNamespaceURI()) && "Signature".equals(n.getLocalName())) {
                assertion.removeChild(n);
                break;
            }
        }
        try (InputStream in = ProviderMessageGenerator.class.getResourceAsStream("/stubs/untrusted.jks")) {
            Path keystore = Files.createTempFile("untrusted", ".jks");
            keystore.toFile().deleteOnExit();
            Files.copy(in, keystore, StandardCopyOption.REPLACE_EXISTING);
            SignatureUtil.sign(new FileBasedCredentialVault(properties, keystore.toFile(), "Test1234"), doc,
                    new SignatureConfiguration(new String[] {"IDCard"}, "IDCard", "id"));
        } catch (IOException e) {
            throw new IllegalStateException("Unable to read the untrusted keystore", e);
        }
    }
}
