/*
 * Binds the Created element of a WS-Security timestamp to an XMLGregorianCalendar; the package
 * declares the qualified element form, so Created is read and written in the utility namespace.
 */
package org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_utility_1_0;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.datatype.XMLGregorianCalendar;

public class Timestamp {
    @XmlElement(name = "Created")
    private XMLGregorianCalendar created;

    public XMLGregorianCalendar getCreated() {
        return created;
    }

    public void setCreated(XMLGregorianCalendar created) {
        this.created = created;
    }
}
