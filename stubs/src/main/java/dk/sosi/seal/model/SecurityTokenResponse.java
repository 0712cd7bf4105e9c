// Stand-in: Seal replacement (STS response: ID card or SOAP fault) for tests.
package dk.sosi.seal.model;

import dk.sosi.seal.modelbuilders.ModelBuildException;
import dk.sosi.seal.pki.Federation;
import dk.sosi.seal.xml.XmlUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SecurityTokenResponse {
    private final String faultString;
    private final String flowID;
    private final IDCard idCard;
    private final boolean fault;

    /** Used by SOSIFactory.deserializeSecurityTokenResponse; the card's signature and trust are checked, not its time. */
    public SecurityTokenResponse(String xml, Federation federation) {
        Document doc = XmlUtil.readXml(null, xml, false);
        Element faultElement = Dom.first(doc, Dom.SOAP, "Fault");
        Element flow = Dom.first(doc, Dom.MEDCOM, "FlowID");
        this.flowID = flow == null ? null : flow.getTextContent();
        this.fault = faultElement != null;
        if (fault) {
            Element text = Dom.first(faultElement, "*", "faultstring");
            this.faultString = text == null ? null : text.getTextContent();
            this.idCard = null;
            return;
        }
        Element token = Dom.first(doc, Dom.WST, "RequestedSecurityToken");
        Element assertion = token == null ? null : Dom.child(token, Dom.SAML, "Assertion");
        if (assertion == null) {
            throw new ModelBuildException("No ID card in the response");
        }
        this.faultString = null;
        this.idCard = Dom.readCard(assertion, federation);
    }

    public boolean isFault() {
        return fault;
    }

    public String getFaultString() {
        return faultString;
    }

    public IDCard getIDCard() {
        return idCard;
    }

    /**
     * This stub always returns "1.0.1", whatever the response holds, unlike Seal, which reports
     * the DGWS version read from the message.
     */
    public String getDGWSVersion() {
        return "1.0.1";
    }

    public String getFlowID() {
        return flowID;
    }
}
