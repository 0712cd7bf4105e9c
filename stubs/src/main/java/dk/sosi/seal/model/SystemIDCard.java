// Stand-in: Seal replacement (system ID card) for tests and the STS stand-in.
package dk.sosi.seal.model;

import java.security.cert.X509Certificate;

public class SystemIDCard extends IDCard {
    SystemInfo systemInfo;

    SystemIDCard() {
    }

    /** Used by SOSIFactory.createNewSystemIDCard; without certificate or alternative identifier the subject is the system name. */
    public SystemIDCard(String issuer, String itSystemName, CareProvider careProvider, AuthenticationLevel level,
            String username, String password, X509Certificate certificate, String alternativeIdentifier) {
        super(issuer, level, username, password, certificate,
                certificate == null && alternativeIdentifier == null ? itSystemName : alternativeIdentifier);
        this.systemInfo = new SystemInfo(careProvider, itSystemName);
    }

    public SystemInfo getSystemInfo() {
        return systemInfo;
    }
}
