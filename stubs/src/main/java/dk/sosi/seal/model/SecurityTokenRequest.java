// Stand-in: Seal replacement (STS request carrying an ID card) for tests and the STS stand-in.
package dk.sosi.seal.model;

import dk.sosi.seal.vault.CredentialVault;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SecurityTokenRequest {
    private final CredentialVault vault;
    private IDCard idCard;

    /** Used by SOSIFactory.createNewSecurityTokenRequest. */
    public SecurityTokenRequest(CredentialVault vault) {
        this.vault = vault;
    }

    public void setIDCard(IDCard idCard) {
        this.idCard = idCard;
    }

    /** Signs a system card that carries a certificate with the vault; a user card is left to its caller. */
    public Document serialize2DOMDocument() {
        Document doc = Dom.newDocument();
        Dom.security(doc);
        Element body = Dom.add(doc.getDocumentElement(), Dom.SOAP, "soap:Body");
        Dom.appendCard(Dom.add(body, Dom.WST, "wst:RequestSecurityToken"), idCard, vault);
        return doc;
    }
}
