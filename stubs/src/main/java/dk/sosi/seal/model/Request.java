// Stand-in: Seal replacement (DGWS request with Security and Medcom headers) for tests and the STS stand-in.
package dk.sosi.seal.model;

import dk.sosi.seal.vault.CredentialVault;
import dk.sosi.seal.xml.XmlUtil;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Request {
    private final CredentialVault vault;
    private final boolean requireNonRepudiationReceipt;
    private final List<Element> nonSOSIHeaders = new ArrayList<>();
    private String flowID;
    private IDCard idCard;

    /** Used by SOSIFactory.createNewRequest. */
    public Request(CredentialVault vault, boolean requireNonRepudiationReceipt, String flowID) {
        this.vault = vault;
        this.requireNonRepudiationReceipt = requireNonRepudiationReceipt;
        this.flowID = flowID;
    }

    public void setIDCard(IDCard idCard) {
        this.idCard = idCard;
    }

    /** Only DGWS 1.0.1 is written; the version is not kept. */
    public void setDGWSVersion(String version) {
    }

    public void setFlowID(String flowID) {
        this.flowID = flowID;
    }

    public void addNonSOSIHeader(Element header) {
        nonSOSIHeaders.add(header);
    }

    public Document serialize2DOMDocument() {
        Document doc = Dom.newDocument();
        Element security = Dom.security(doc);
        Dom.appendCard(security, idCard, vault);
        Node soapHeader = security.getParentNode();
        Element medcom = Dom.add(soapHeader, Dom.MEDCOM, "medcom:Header");
        Dom.text(medcom, Dom.MEDCOM, "medcom:SecurityLevel", String.valueOf(idCard.level.getLevel()));
        Element linking = Dom.add(medcom, Dom.MEDCOM, "medcom:Linking");
        if (flowID != null) {
            Dom.text(linking, Dom.MEDCOM, "medcom:FlowID", flowID);
        }
        Dom.text(linking, Dom.MEDCOM, "medcom:MessageID", XmlUtil.createNonce());
        Dom.text(medcom, Dom.MEDCOM, "medcom:RequireNonRepudiationReceipt", requireNonRepudiationReceipt ? "yes" : "no");
        for (Element header : nonSOSIHeaders) {
            soapHeader.appendChild(doc.importNode(header, true));
        }
        // The SOAP body is always written empty, since this Request has no way to take one, unlike
        // Seal's Request, whose setBody supplies the body content.
        Dom.add(doc.getDocumentElement(), Dom.SOAP, "soap:Body");
        return doc;
    }
}
