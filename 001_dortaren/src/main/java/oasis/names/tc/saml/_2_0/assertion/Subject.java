/*
 * The assertion's subject: a NameID child whose Format attribute and text content are read by
 * unmarshalling.
 */
package oasis.names.tc.saml._2_0.assertion;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlValue;

public class Subject {
    @XmlElement(name = "NameID")
    private NameID nameID;

    public NameID getNameID() {
        return nameID;
    }

    /**
     * Static, so JAXB can create it without an enclosing Subject; the element's text becomes value
     * and its Format attribute becomes format.
     */
    public static class NameID {
        @XmlAttribute(name = "Format")
        private String format;
        @XmlValue
        private String value;

        public String getFormat() {
            return format;
        }

        public String getValue() {
            return value;
        }
    }
}
