/*
 * A JAXB reference-implementation prefix mapper. It gives fixed prefixes to the SOAP, WS-Security,
 * WS-Security utility, SAML, XML signature, Medcom, SOSI and WS-Trust namespaces, and leaves every
 * other namespace to JAXB's suggestion. A marshaller has to be configured with it for these
 * prefixes to appear.
 */
package dk.dortaren.service;

import java.util.HashMap;
import java.util.Map;

import com.sun.xml.bind.marshaller.NamespacePrefixMapper;

/**
 * Makes JAXB write the prefixes that the signed ID card was written with, so a marshalled header
 * canonicalizes as the signed one did.
 */
public class SealNamespacePrefixMapper extends NamespacePrefixMapper {
    /**
     * Filled once by the static block and only read afterwards, so one map serves every
     * marshaller.
     */
    private static final Map<String, String> PREFIXES = new HashMap<String, String>();

    static {
        PREFIXES.put("http://schemas.xmlsoap.org/soap/envelope/", "soap");
        PREFIXES.put("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", "wsse");
        PREFIXES.put("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd", "wsu");
        PREFIXES.put("urn:oasis:names:tc:SAML:2.0:assertion", "saml");
        PREFIXES.put("http://www.w3.org/2000/09/xmldsig#", "ds");
        PREFIXES.put(Namespace.MEDCOM, "medcom");
        PREFIXES.put("http://www.sosi.dk/sosi/2006/04/sosi-1.0.xsd", "sosi");
        PREFIXES.put("http://schemas.xmlsoap.org/ws/2005/02/trust", "wst");
    }

    @Override
    public String getPreferredPrefix(String namespaceUri, String suggestion, boolean requirePrefix) {
        String prefix = PREFIXES.get(namespaceUri);
        // A namespace not in the map, such as the HSUID one, gets JAXB's suggested prefix;
        // requirePrefix is not consulted.
        return prefix != null ? prefix : suggestion;
    }
}
