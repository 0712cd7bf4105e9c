/**
 * Binds the elements of this package's JAXB classes, nested children included, to this namespace
 * as qualified elements.
 */
@XmlSchema(namespace = "http://www.dortaren.dk/hsuid/2016/08/hsuid-1.1", elementFormDefault = XmlNsForm.QUALIFIED)
package dk.dortaren.hsuid._2016._08.hsuid_1_1;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
