// Stand-in: Seal replacement (certificate cache) for tests and the STS stand-in.
package dk.sosi.seal.pki.impl;

import java.security.cert.X509Certificate;
import java.util.HashSet;

/** Remembers the certificates a federation has already found trusted. */
public class HashMapCertificateCache extends HashSet<X509Certificate> {
}
