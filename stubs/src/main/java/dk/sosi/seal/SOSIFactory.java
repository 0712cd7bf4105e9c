// Stand-in: Seal replacement (factory for ID cards, requests and parsed responses) for tests and the STS stand-in.
package dk.sosi.seal;

import dk.sosi.seal.model.AuthenticationLevel;
import dk.sosi.seal.model.CareProvider;
import dk.sosi.seal.model.Request;
import dk.sosi.seal.model.RequestHeader;
import dk.sosi.seal.model.SecurityTokenRequest;
import dk.sosi.seal.model.SecurityTokenResponse;
import dk.sosi.seal.model.SystemIDCard;
import dk.sosi.seal.model.UserIDCard;
import dk.sosi.seal.model.UserInfo;
import dk.sosi.seal.pki.Federation;
import dk.sosi.seal.vault.CredentialVault;

import java.security.cert.X509Certificate;
import java.util.Properties;

public class SOSIFactory {
    private final Federation federation;
    private final CredentialVault vault;
    private final Properties properties;

    public SOSIFactory(Federation federation, CredentialVault vault, Properties properties) {
        this.federation = federation;
        this.vault = vault;
        this.properties = properties;
    }

    public Federation getFederation() {
        return federation;
    }

    public CredentialVault getCredentialVault() {
        return vault;
    }

    public CredentialVault getSignatureProvider() {
        return vault;
    }

    public SystemIDCard createNewSystemIDCard(String itSystemName, CareProvider careProvider, AuthenticationLevel level,
            String username, String password, X509Certificate certificate, String alternativeIdentifier) {
        return new SystemIDCard(issuer(), itSystemName, careProvider, level, username, password, certificate,
                alternativeIdentifier);
    }

    public UserIDCard createNewUserIDCard(String itSystemName, UserInfo userInfo, CareProvider careProvider,
            AuthenticationLevel level, String username, String password, X509Certificate certificate,
            String alternativeIdentifier) {
        return new UserIDCard(issuer(), itSystemName, userInfo, careProvider, level, username, password, certificate,
                alternativeIdentifier);
    }

    public SecurityTokenRequest createNewSecurityTokenRequest() {
        return new SecurityTokenRequest(vault);
    }

    public Request createNewRequest(boolean requireNonRepudiationReceipt, String flowID) {
        return new Request(vault, requireNonRepudiationReceipt, flowID);
    }

    public SecurityTokenResponse deserializeSecurityTokenResponse(String xml) {
        return new SecurityTokenResponse(xml, federation);
    }

    public RequestHeader deserializeRequestHeader(String xml) {
        return new RequestHeader(xml, federation);
    }

    private String issuer() {
        return properties == null ? "TheSOSILibrary" : properties.getProperty("sosi:issuer", "TheSOSILibrary");
    }
}
