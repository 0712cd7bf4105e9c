/**
 * JAXB classes of the Medcom DGWS 1.0 header.
 */
@XmlSchema(namespace = "http://www.medcom.dk/dgws/2006/04/dgws-1.0.xsd", elementFormDefault = XmlNsForm.QUALIFIED)
@XmlAccessorType(XmlAccessType.FIELD)
package dk.medcom.dgws._2006._04.dgws_1_0;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
