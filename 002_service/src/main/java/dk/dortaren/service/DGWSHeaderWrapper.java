/*
 * Carries the two JAXB headers that DGWSConsumer.getValidDGWSHeaders reads out of one serialized
 * request, so a caller gets both together. Both references are final and set once, in the
 * constructor.
 */
package dk.dortaren.service;

import dk.medcom.dgws._2006._04.dgws_1_0.Header;

import org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0.Security;

/**
 * The Security and Medcom headers for one call.
 */
public class DGWSHeaderWrapper {
    private final Security securityHeader;
    private final Header medcomHeader;

    public DGWSHeaderWrapper(Security securityHeader, Header medcomHeader) {
        this.securityHeader = securityHeader;
        this.medcomHeader = medcomHeader;
    }

    public Security getSecurityHeader() {
        return securityHeader;
    }

    public Header getMedcomHeader() {
        return medcomHeader;
    }
}
