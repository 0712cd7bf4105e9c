// Stand-in: Seal replacement (user ID card) for tests and the STS stand-in.
package dk.sosi.seal.model;

import java.security.cert.X509Certificate;

public class UserIDCard extends SystemIDCard {
    UserInfo userInfo;

    UserIDCard(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    /** Used by SOSIFactory.createNewUserIDCard; without certificate or alternative identifier the subject is the CPR. */
    public UserIDCard(String issuer, String itSystemName, UserInfo userInfo, CareProvider careProvider,
            AuthenticationLevel level, String username, String password, X509Certificate certificate,
            String alternativeIdentifier) {
        super(issuer, itSystemName, careProvider, level, username, password, certificate,
                certificate == null && alternativeIdentifier == null ? userInfo.getCPR() : alternativeIdentifier);
        this.userInfo = userInfo;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }
}
