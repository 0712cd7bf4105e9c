/*
 * JAXB mapping of the SAML assertion that carries the ID card. It reads the id, IssueInstant and
 * Version XML attributes, then the issuer, subject, conditions, attribute statements and signature
 * in that order. Only getters are present, so instances get their values from unmarshalling.
 */
package oasis.names.tc.saml._2_0.assertion;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

import org.w3c.dom.Element;

/**
 * The ID card assertion. The signature is kept as the DOM element it was read as, so the assertion
 * marshals back to the signed XML.
 */
@XmlType(propOrder = {"issuer", "subject", "conditions", "attributeStatement", "signature"})
public class AssertionType {
    @XmlAttribute(name = "id")
    private String id;
    @XmlAttribute(name = "IssueInstant")
    private XMLGregorianCalendar issueInstant;
    @XmlAttribute(name = "Version")
    private String version;
    @XmlElement(name = "Issuer")
    private String issuer;
    @XmlElement(name = "Subject")
    private Subject subject;
    @XmlElement(name = "Conditions")
    private Conditions conditions;
    // Starts as an empty list, so an assertion without statements gives an empty list rather than
    // null.
    @XmlElement(name = "AttributeStatement")
    private List<AttributeStatement> attributeStatement = new ArrayList<AttributeStatement>();
    // Takes the child element not mapped by the fields above, the signature, as a raw DOM Element
    // rather than a JAXB object.
    @XmlAnyElement
    private Element signature;

    public String getId() {
        return id;
    }

    public XMLGregorianCalendar getIssueInstant() {
        return issueInstant;
    }

    public Subject getSubject() {
        return subject;
    }

    public Conditions getConditions() {
        return conditions;
    }

    public List<AttributeStatement> getAttributeStatement() {
        return attributeStatement;
    }
}
