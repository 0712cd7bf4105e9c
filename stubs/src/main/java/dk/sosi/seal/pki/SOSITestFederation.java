// Stand-in: Seal replacement (test federation trusting the test CA in /stubs/testca.pem) for tests and the STS stand-in.
package dk.sosi.seal.pki;

import dk.sosi.seal.model.SignatureUtil;
import dk.sosi.seal.pki.impl.HashMapCertificateCache;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Properties;

public class SOSITestFederation extends Federation {
    public SOSITestFederation(Properties properties, HashMapCertificateCache cache) {
        super(cache, testCa(), "The supplied certificate is not a OCES Test certificate");
    }

    private static X509Certificate testCa() {
        SignatureUtil.setupCryptoProviderForJVM();
        try (InputStream in = SOSITestFederation.class.getResourceAsStream("/stubs/testca.pem")) {
            return (X509Certificate) CertificateFactory.getInstance("X.509", "BC").generateCertificate(in);
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException("Unable to read the test CA", e);
        }
    }
}
