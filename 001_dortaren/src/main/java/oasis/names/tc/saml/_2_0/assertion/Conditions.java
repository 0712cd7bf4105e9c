/*
 * The assertion's validity window, read from the NotBefore and NotOnOrAfter XML attributes. Either
 * value is null when the XML leaves it out.
 */
package oasis.names.tc.saml._2_0.assertion;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.datatype.XMLGregorianCalendar;

public class Conditions {
    @XmlAttribute(name = "NotBefore")
    private XMLGregorianCalendar notBefore;
    @XmlAttribute(name = "NotOnOrAfter")
    private XMLGregorianCalendar notOnOrAfter;

    public XMLGregorianCalendar getNotBefore() {
        return notBefore;
    }

    public XMLGregorianCalendar getNotOnOrAfter() {
        return notOnOrAfter;
    }
}
