/*
 * Turns an HsuidHeader into a standalone DOM element. It marshals the header with JAXB into a new,
 * empty, namespace-aware document and hands back that document's root element, for callers that
 * need the header as a DOM node.
 */
package dk.dortaren.hsuid;

import dk.dortaren.hsuid._2016._08.hsuid_1_1.HsuidHeader;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.PropertyException;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class HealthcareServiceUserIdentificationHeaderDOMUtil {
    /** Marshals the header into a new document and returns its root element. */
    public static Element elementFromHeader(HsuidHeader header) throws PropertyException, JAXBException, ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Without namespace awareness the marshalled element would lose its qualified HSUID
        // namespace for namespace-based DOM lookups.
        factory.setNamespaceAware(true);
        Document document = factory.newDocumentBuilder().newDocument();
        // A new JAXBContext is built on every call, and the marshalled HsuidHeader becomes the
        // document element.
        JAXBContext.newInstance(HsuidHeader.class).createMarshaller().marshal(header, document);
        return document.getDocumentElement();
    }
}
