// Stand-in: Seal replacement (SOAP header read back into its ID card) for tests.
package dk.sosi.seal.model;

import dk.sosi.seal.modelbuilders.ModelBuildException;
import dk.sosi.seal.pki.Federation;
import dk.sosi.seal.xml.XmlUtil;

import org.w3c.dom.Element;

public class RequestHeader {
    private final IDCard idCard;

    /** Used by SOSIFactory.deserializeRequestHeader: the first saml:Assertion in the XML, signature and trust checked. */
    public RequestHeader(String xml, Federation federation) {
        Element assertion = Dom.first(XmlUtil.readXml(null, xml, false), Dom.SAML, "Assertion");
        if (assertion == null) {
            throw new ModelBuildException("No ID card in the header");
        }
        this.idCard = Dom.readCard(assertion, federation);
    }

    public IDCard getIDCard() {
        return idCard;
    }
}
