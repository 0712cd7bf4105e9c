/*
 * One SAML attribute of the assertion, filled by unmarshalling. It has Name and NameFormat XML
 * attributes and one text AttributeValue; only name and value have getters.
 */
package oasis.names.tc.saml._2_0.assertion;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

public class Attribute {
    @XmlAttribute(name = "Name")
    private String name;
    @XmlAttribute(name = "NameFormat")
    private String nameFormat;
    @XmlElement(name = "AttributeValue")
    private String attributeValue;

    public String getName() {
        return name;
    }

    public String getAttributeValue() {
        return attributeValue;
    }
}
