/*
 * JAXB binding of the Security root element. Marshalling writes the timestamp element before the
 * assertion element, as propOrder fixes, and puts each in its own namespace rather than the
 * package's secext namespace. The timestamp can be both set and read. The assertion has only a
 * getter, so it gets its value from unmarshalling, through field access.
 */
package org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import oasis.names.tc.saml._2_0.assertion.AssertionType;

import org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_utility_1_0.Timestamp;

/**
 * The WS-Security header: a timestamp and the ID card assertion.
 */
@XmlRootElement(name = "Security")
@XmlType(propOrder = {"timestamp", "assertion"})
public class Security {
    // Qualified in the utility namespace, so the Created element inside Timestamp is bound in that
    // namespace too.
    @XmlElement(name = "Timestamp", namespace = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd")
    private Timestamp timestamp;
    @XmlElement(name = "Assertion", namespace = "urn:oasis:names:tc:SAML:2.0:assertion")
    private AssertionType assertion;

    public Timestamp getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Timestamp timestamp) {
        this.timestamp = timestamp;
    }

    public AssertionType getAssertion() {
        return assertion;
    }
}
