// Stand-in: Seal replacement (production federation; its CA does not exist here, so it trusts nothing) for tests.
package dk.sosi.seal.pki;

import dk.sosi.seal.pki.impl.HashMapCertificateCache;

import java.util.Properties;

public class SOSIFederation extends Federation {
    public SOSIFederation(Properties properties, HashMapCertificateCache cache) {
        super(cache, null, "The supplied certificate is not a OCES certificate");
    }
}
