/*
 * Each constant holds a finder that locates one node in a parsed DGWS request document, so a test
 * can read, change or remove that node. Most finders search by namespace and local name and take
 * the first match. The two care provider finders take the first child of the SAML Attribute whose
 * Name matches. removeFrom detaches whatever node the finder returns from its parent, changing the
 * caller's document in place.
 */
package dk.dortaren.service;

import java.util.function.Function;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Finds the nodes of a DGWS request document that the tests tamper with.
 */
public enum NodeExtractor {
    /**
     * Yields the value node of the matching SAML Attribute, or null if no Attribute carries this
     * Name.
     */
    CAREPROVIDER_ID(document -> attributeValue(document, "medcom:CareProviderID")),
    CAREPROVIDER_NAME(document -> attributeValue(document, "medcom:CareProviderName")),
    IDCARD_DIGEST(document -> first(document, NodeExtractor.DS, "DigestValue")),
    /**
     * The cast expects a Conditions element to exist; getAttributeNode returns the attribute node
     * itself, so a test can alter its value in place.
     */
    SAML_COND_NOTBEFORE(document -> ((Element) first(document, NodeExtractor.SAML, "Conditions")).getAttributeNode("NotBefore")),
    SAML_COND_NOTONORAFTER(document -> ((Element) first(document, NodeExtractor.SAML, "Conditions")).getAttributeNode("NotOnOrAfter")),
    SAML_SIGNATURE(document -> first(document, NodeExtractor.DS, "Signature")),
    MEDCOM_NON_REP(document -> first(document, Namespace.MEDCOM, "RequireNonRepudiationReceipt"));

    private static final String SAML = "urn:oasis:names:tc:SAML:2.0:assertion";
    private static final String DS = "http://www.w3.org/2000/09/xmldsig#";

    private final Function<Document, Node> finder;

    NodeExtractor(Function<Document, Node> finder) {
        this.finder = finder;
    }

    public Node extractFrom(Document document) {
        return finder.apply(document);
    }

    public void removeFrom(Document document) {
        Node node = extractFrom(document);
        node.getParentNode().removeChild(node);
    }

    private static Node first(Document document, String namespace, String localName) {
        // item(0) is null when no element matches, so such a finder returns null.
        return document.getElementsByTagNameNS(namespace, localName).item(0);
    }

    private static Node attributeValue(Document document, String name) {
        NodeList attributes = document.getElementsByTagNameNS(SAML, "Attribute");
        for (int i = 0; i < attributes.getLength(); i++) {
            Element attribute = (Element) attributes.item(i);
            if (name.equals(attribute.getAttribute("Name"))) {
                // The Attribute's first child node, not the Attribute element itself.
                return attribute.getFirstChild();
            }
        }
        return null;
    }
}
