package dk.dortaren.service;

import javax.xml.namespace.QName;

/**
 * Names used in the DGWS headers.
 */
public final class Namespace {
    public static final String MEDCOM = "http://www.medcom.dk/dgws/2006/04/dgws-1.0.xsd";
    /** Attribute of the outgoing Medcom header that gives the card age the service accepts. */
    public static final QName SERVICE_NOT_AFTER = new QName(MEDCOM, "serviceNotAfter");

    private Namespace() {
    }
}
