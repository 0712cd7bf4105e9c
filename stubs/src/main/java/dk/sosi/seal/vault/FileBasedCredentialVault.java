// Stand-in: Seal replacement (vault reading the first key entry of a JKS keystore) for tests and the STS stand-in.
package dk.sosi.seal.vault;

import dk.sosi.seal.model.SignatureUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Properties;

public class FileBasedCredentialVault implements CredentialVault {
    private final CredentialPair pair;

    public FileBasedCredentialVault(Properties properties, File keystoreFile, String password) {
        SignatureUtil.setupCryptoProviderForJVM();
        try (InputStream in = new FileInputStream(keystoreFile)) {
            KeyStore keyStore = KeyStore.getInstance("JKS");
            keyStore.load(in, password.toCharArray());
            String alias = null;
            for (String candidate : Collections.list(keyStore.aliases())) {
                if (alias == null && keyStore.isKeyEntry(candidate)) {
                    alias = candidate;
                }
            }
            byte[] encoded = keyStore.getCertificate(alias).getEncoded();
            X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509", "BC")
                    .generateCertificate(new ByteArrayInputStream(encoded));
            pair = new CredentialPair(certificate, (PrivateKey) keyStore.getKey(alias, password.toCharArray()));
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalArgumentException("Unable to read keystore " + keystoreFile, e);
        }
    }

    @Override
    public CredentialPair getSystemCredentialPair() {
        return pair;
    }
}
