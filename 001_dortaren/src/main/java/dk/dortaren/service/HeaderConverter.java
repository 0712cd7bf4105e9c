/*
 * Unmarshals one SOAP header from a DOM document into a JAXB object. Each constant names its
 * header element by namespace and local name.
 */
package dk.dortaren.service;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Reads the Medcom or the Security header of a SOAP document into its JAXB object.
 */
public enum HeaderConverter {
    MEDCOM(Namespace.MEDCOM, "Header"),
    SECURITY("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", "Security");

    private final String namespace;
    private final String localName;

    HeaderConverter(String namespace, String localName) {
        this.namespace = namespace;
        this.localName = localName;
    }

    public <T> T documentToJaxb(Class<T> jaxbClass, Document document) {
        // Takes the first element with this namespace and local name; with no match, header is
        // null.
        Node header = document.getElementsByTagNameNS(namespace, localName).item(0);
        try {
            // Unmarshals by declared type, so the element need not be a root element of jaxbClass;
            // a new JAXBContext is built per call.
            return JAXBContext.newInstance(jaxbClass).createUnmarshaller().unmarshal(header, jaxbClass).getValue();
        } catch (JAXBException e) {
            // The JAXB failure is kept as the cause, and the message names the header.
            throw new IllegalArgumentException("Unable to read " + localName + " header", e);
        }
    }
}
