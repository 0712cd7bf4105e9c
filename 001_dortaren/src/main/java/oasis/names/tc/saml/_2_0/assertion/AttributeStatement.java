/*
 * One SAML AttributeStatement of the assertion: an optional id and its Attribute children in
 * document order. The list starts empty rather than null.
 */
package oasis.names.tc.saml._2_0.assertion;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

public class AttributeStatement {
    @XmlAttribute(name = "id")
    private String id;
    @XmlElement(name = "Attribute")
    private List<Attribute> attribute = new ArrayList<Attribute>();

    public String getId() {
        return id;
    }

    public List<Attribute> getAttribute() {
        return attribute;
    }
}
