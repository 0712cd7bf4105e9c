/*
 * Converts in both directions between lists of plain Attribute objects and the JAXB HsuidHeader.
 * Order, name, name format and value carry over unchanged, and the issuer is set only when
 * building a header.
 */
package dk.dortaren.hsuid;

import dk.dortaren.hsuid._2016._08.hsuid_1_1.HsuidHeader;

import java.util.ArrayList;
import java.util.List;

/**
 * Converts between plain HSUID attributes and the JAXB header.
 */
public final class HealthcareServiceUserIdentificationHeaderUtil {
    public static HsuidHeader createHealthcareServiceUserIdentificationHeader(String issuer, List<Attribute> attributes) {
        HsuidHeader header = new HsuidHeader();
        header.setIssuer(issuer);
        // A null list throws NullPointerException, and an empty list gives a header holding only
        // the issuer.
        for (Attribute attribute : attributes) {
            // Adds to the live list from getAttribute, which creates that list on first use.
            header.getAttribute().add(new HsuidHeader.Attribute(attribute.getName(), attribute.getNameFormat(), attribute.getValue()));
        }
        return header;
    }

    public static List<Attribute> getHealthcareServiceUserIdentificationHeaderAttributes(HsuidHeader header) {
        List<Attribute> attributes = new ArrayList<>();
        // Duplicates are kept, and each JAXB attribute becomes one new Attribute in document
        // order.
        for (HsuidHeader.Attribute jaxb : header.getAttribute()) {
            attributes.add(new Attribute(jaxb.getName(), jaxb.getNameFormat(), jaxb.getAttributeValue()));
        }
        return attributes;
    }
}
