/**
 * JAXB classes of the SAML 2.0 assertion that carries the ID card.
 */
@XmlSchema(namespace = "urn:oasis:names:tc:SAML:2.0:assertion", elementFormDefault = XmlNsForm.QUALIFIED)
@XmlAccessorType(XmlAccessType.FIELD)
package oasis.names.tc.saml._2_0.assertion;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
