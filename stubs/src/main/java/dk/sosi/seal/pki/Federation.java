// Stand-in: Seal replacement (federation trust: issued by its CA, inside validity) for tests and the STS stand-in.
package dk.sosi.seal.pki;

import dk.sosi.seal.pki.impl.HashMapCertificateCache;

import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

public abstract class Federation {
    private final HashMapCertificateCache cache;
    private final X509Certificate ca;
    private final String refusal;

    Federation(HashMapCertificateCache cache, X509Certificate ca, String refusal) {
        this.cache = cache;
        this.ca = ca;
        this.refusal = refusal;
    }

    /** Throws PKIException unless the certificate is inside its validity and issued by this federation's CA. */
    public void checkTrust(X509Certificate certificate) {
        try {
            certificate.checkValidity();
        } catch (CertificateExpiredException e) {
            throw new PKIException("certificate expired");
        } catch (CertificateNotYetValidException e) {
            throw new PKIException("certificate not yet valid");
        }
        if (cache.contains(certificate)) {
            return;
        }
        try {
            certificate.verify(ca.getPublicKey());
        } catch (Exception e) {
            throw new PKIException(refusal);
        }
        cache.add(certificate);
    }
}
