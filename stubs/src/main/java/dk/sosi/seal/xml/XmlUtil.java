// Stand-in: Seal replacement (XML read/write helpers) for tests and the STS stand-in.
package dk.sosi.seal.xml;

import java.io.StringReader;
import java.io.StringWriter;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

public final class XmlUtil {
    private static final SecureRandom RANDOM = new SecureRandom();

    private XmlUtil() {
    }

    public static String node2String(Node node) {
        return node2String(node, false, false);
    }

    public static String node2String(Node node, boolean pretty, boolean includeXMLHeader) {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, includeXMLHeader ? "no" : "yes");
            transformer.setOutputProperty(OutputKeys.INDENT, pretty ? "yes" : "no");
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(node), new StreamResult(writer));
            return writer.toString();
        } catch (TransformerException e) {
            throw new XmlUtilException("Unable to serialize XML", e);
        }
    }

    /** Namespace-aware parse; validate is ignored. */
    public static Document readXml(Properties properties, String xml, boolean validate) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            builder.setErrorHandler(new DefaultHandler());
            return builder.parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            throw new XmlUtilException("Unable to parse XML", e);
        }
    }

    public static String createNonce() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        return Base64.getEncoder().encodeToString(bytes);
    }
}
