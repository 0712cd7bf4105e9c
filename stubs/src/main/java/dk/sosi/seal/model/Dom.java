// Stand-in: Seal replacement (shared XML, ID card and envelope building/reading) for tests and the STS stand-in.
package dk.sosi.seal.model;

import dk.sosi.seal.modelbuilders.ModelBuildException;
import dk.sosi.seal.modelbuilders.SignatureInvalidModelBuildException;
import dk.sosi.seal.pki.Federation;
import dk.sosi.seal.vault.CredentialVault;

import java.security.cert.X509Certificate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

final class Dom {
    static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";
    static final String WSSE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
    static final String WSU = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
    static final String SAML = "urn:oasis:names:tc:SAML:2.0:assertion";
    static final String DS = "http://www.w3.org/2000/09/xmldsig#";
    static final String MEDCOM = "http://www.medcom.dk/dgws/2006/04/dgws-1.0.xsd";
    static final String WST = "http://schemas.xmlsoap.org/ws/2005/02/trust";
    private static final String[] USER_LOG = {"medcom:UserCivilRegistrationNumber", "medcom:UserGivenName",
        "medcom:UserSurName", "medcom:UserEmailAddress", "medcom:UserRole", "medcom:UserOccupation",
        "medcom:UserAuthorizationCode"};
    static final SignatureConfiguration ID_CARD = new SignatureConfiguration(new String[] {"IDCard"}, "IDCard", "id");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'")
            .withZone(ZoneOffset.UTC);

    private Dom() {
    }

    static String format(Date date) {
        return TIME.format(date.toInstant());
    }

    static Date parse(String time) {
        return Date.from(OffsetDateTime.parse(time).toInstant());
    }

    static Document newDocument() {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            return factory.newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Appends a new element; it declares its prefix unless the parent already does. */
    static Element add(Node parent, String ns, String qname) {
        Document doc = parent instanceof Document d ? d : parent.getOwnerDocument();
        Element element = doc.createElementNS(ns, qname);
        String prefix = element.getPrefix();
        if (parent instanceof Document || !ns.equals(parent.lookupNamespaceURI(prefix))) {
            element.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:" + prefix, ns);
        }
        parent.appendChild(element);
        return element;
    }

    static Element text(Node parent, String ns, String qname, String text) {
        Element element = add(parent, ns, qname);
        element.setTextContent(text);
        return element;
    }

    /** First descendant element with this namespace ("*" for any) and local name, or null. */
    static Element first(Node root, String ns, String local) {
        NodeList list = root instanceof Document d ? d.getElementsByTagNameNS(ns, local)
                : ((Element) root).getElementsByTagNameNS(ns, local);
        return (Element) list.item(0);
    }

    static Element child(Element parent, String ns, String local) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ns.equals(n.getNamespaceURI()) && local.equals(n.getLocalName())) {
                return (Element) n;
            }
        }
        return null;
    }

    /** soap:Envelope/soap:Header/wsse:Security/wsu:Timestamp/wsu:Created; returns the Security element. */
    static Element security(Document doc) {
        Element header = add(add(doc, SOAP, "soap:Envelope"), SOAP, "soap:Header");
        Element security = add(header, WSSE, "wsse:Security");
        text(add(security, WSU, "wsu:Timestamp"), WSU, "wsu:Created", format(new Date()));
        return security;
    }

    /** Appends the card's assertion: a copy of its kept element, or built from its fields (signed with the vault when it is a system card with a certificate). */
    static void appendCard(Element parent, IDCard card, CredentialVault vault) {
        Document doc = parent.getOwnerDocument();
        if (card.element != null) {
            Element copy = (Element) doc.importNode(card.element, true);
            parent.appendChild(copy);
            copy.setIdAttribute("id", true);
            return;
        }
        Element assertion = buildAssertion(parent, card);
        if (!(card instanceof UserIDCard) && card.certificate != null && vault != null
                && vault.getSystemCredentialPair() != null) {
            SignatureUtil.sign(vault, doc, ID_CARD);
            card.element = (Element) assertion.cloneNode(true);
        }
    }

    private static Element buildAssertion(Element parent, IDCard card) {
        Element assertion = add(parent, SAML, "saml:Assertion");
        assertion.setAttribute("IssueInstant", format(card.created));
        assertion.setAttribute("Version", "2.0");
        assertion.setAttribute("id", "IDCard");
        assertion.setIdAttribute("id", true);
        text(assertion, SAML, "saml:Issuer", card.issuer);
        text(add(assertion, SAML, "saml:Subject"), SAML, "saml:NameID", card.nameId)
                .setAttribute("Format", card.nameIdFormat);
        Element conditions = add(assertion, SAML, "saml:Conditions");
        conditions.setAttribute("NotBefore", format(card.created));
        conditions.setAttribute("NotOnOrAfter", format(card.expiry));
        Element data = statement(assertion, "IDCardData");
        attribute(data, "sosi:IDCardID", null, card.id);
        attribute(data, "sosi:IDCardVersion", null, card.version);
        attribute(data, "sosi:IDCardType", null, card instanceof UserIDCard ? "user" : "system");
        attribute(data, "sosi:AuthenticationLevel", null, String.valueOf(card.level.getLevel()));
        if (card.username != null) {
            attribute(data, "sosi:Username", null, card.username);
            attribute(data, "sosi:Password", null, card.password);
        }
        if (card instanceof UserIDCard userCard) {
            UserInfo u = userCard.userInfo;
            String[] values = {u.cpr, u.givenName, u.surName, u.email, u.role, u.occupation, u.authorizationCode};
            Element log = statement(assertion, "UserLog");
            for (int i = 0; i < USER_LOG.length; i++) {
                attribute(log, USER_LOG[i], null, values[i]);
            }
        }
        SystemInfo system = ((SystemIDCard) card).systemInfo;
        Element log = statement(assertion, "SystemLog");
        attribute(log, "medcom:ITSystemName", null, system.getITSystemName());
        CareProvider careProvider = system.getCareProvider();
        attribute(log, "medcom:CareProviderID", careProvider.getType(), careProvider.getID());
        attribute(log, "medcom:CareProviderName", null, careProvider.getOrgName());
        return assertion;
    }

    private static Element statement(Element assertion, String id) {
        Element statement = add(assertion, SAML, "saml:AttributeStatement");
        statement.setAttribute("id", id);
        return statement;
    }

    private static void attribute(Element statement, String name, String nameFormat, String value) {
        Element attribute = add(statement, SAML, "saml:Attribute");
        attribute.setAttribute("Name", name);
        if (nameFormat != null) {
            attribute.setAttribute("NameFormat", nameFormat);
        }
        text(attribute, SAML, "saml:AttributeValue", value);
    }

    /** Reads a card from its saml:Assertion, then checks its signature and the federation's trust in the signer. */
    static IDCard readCard(Element assertion, Federation federation) {
        Map<String, Element> attributes = new HashMap<>();
        NodeList list = assertion.getElementsByTagNameNS(SAML, "Attribute");
        for (int i = 0; i < list.getLength(); i++) {
            Element attribute = (Element) list.item(i);
            attributes.put(attribute.getAttribute("Name"), attribute);
        }
        Map<String, String> values = new HashMap<>();
        attributes.forEach((name, attribute) -> values.put(name, attribute.getTextContent()));
        boolean user = false;
        for (Node n = assertion.getFirstChild(); n != null; n = n.getNextSibling()) {
            user |= n instanceof Element e && "AttributeStatement".equals(e.getLocalName())
                    && "UserLog".equals(e.getAttribute("id"));
        }
        String[] u = new String[USER_LOG.length];
        Arrays.setAll(u, i -> values.get(USER_LOG[i]));
        SystemIDCard card = user ? new UserIDCard(new UserInfo(u[0], u[1], u[2], u[3], u[5], u[4], u[6]))
                : new SystemIDCard();
        card.id = values.get("sosi:IDCardID");
        card.version = values.get("sosi:IDCardVersion");
        card.level = AuthenticationLevel.getEnumeratedValue(Integer.parseInt(values.get("sosi:AuthenticationLevel")));
        card.username = values.get("sosi:Username");
        card.password = values.get("sosi:Password");
        card.issuer = child(assertion, SAML, "Issuer").getTextContent();
        Element nameId = first(assertion, SAML, "NameID");
        card.nameIdFormat = nameId.getAttribute("Format");
        card.nameId = nameId.getTextContent();
        Element conditions = child(assertion, SAML, "Conditions");
        card.created = parse(conditions.getAttribute("NotBefore"));
        card.expiry = parse(conditions.getAttribute("NotOnOrAfter"));
        Element careProviderId = attributes.get("medcom:CareProviderID");
        card.systemInfo = new SystemInfo(new CareProvider(careProviderId.getAttribute("NameFormat"),
                careProviderId.getTextContent(), values.get("medcom:CareProviderName")),
                values.get("medcom:ITSystemName"));
        card.element = assertion;
        Element signature = child(assertion, DS, "Signature");
        if (signature == null) {
            if (card.level.getLevel() >= 3) {
                throw new ModelBuildException("ID Card has no signature");
            }
            return card;
        }
        X509Certificate signer = SignatureUtil.verify(signature);
        if (signer == null) {
            throw new SignatureInvalidModelBuildException("Signature could not be validated");
        }
        federation.checkTrust(signer);
        return card;
    }
}
