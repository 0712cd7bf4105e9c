// Stand-in: Seal replacement (intermediate certificate cache) for tests and the STS stand-in.
package dk.sosi.seal.pki.impl.intermediate;

import dk.sosi.seal.pki.impl.HashMapCertificateCache;

public class HashMapIntermediateCertificateCache extends HashMapCertificateCache {
}
