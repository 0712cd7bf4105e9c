/*
 * JAXB mapping of the HSUID header root element: an Issuer child, then repeated Attribute
 * children. Each Attribute child has a Name and an optional NameFormat XML attribute, plus an
 * AttributeValue child element. Fields are bound directly, and the element namespace comes from
 * this package's XmlSchema.
 */
package dk.dortaren.hsuid._2016._08.hsuid_1_1;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The HSUID SOAP header: an issuer and a list of attributes.
 */
@XmlRootElement(name = "HsuidHeader")
@XmlAccessorType(XmlAccessType.FIELD)
public class HsuidHeader {
    @XmlElement(name = "Issuer")
    protected String issuer;
    /**
     * Stays null until getAttribute is called or unmarshalling finds Attribute children.
     */
    @XmlElement(name = "Attribute")
    protected List<Attribute> attribute;

    public String getIssuer() {
        return issuer;
    }

    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }

    /** The live list. */
    public List<Attribute> getAttribute() {
        // Lazy creation means callers always get a list, even from a header unmarshalled without
        // Attribute children; adding to that list changes this header.
        if (attribute == null) {
            attribute = new ArrayList<>();
        }
        return attribute;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Attribute {
        /**
         * required marks Name as mandatory in a schema generated from this class.
         */
        @XmlAttribute(name = "Name", required = true)
        protected String name;
        @XmlAttribute(name = "NameFormat")
        protected String nameFormat;
        @XmlElement(name = "AttributeValue")
        protected String attributeValue;

        /**
         * JAXB needs this no-argument constructor to create instances while unmarshalling.
         */
        public Attribute() {
        }

        public Attribute(String name, String nameFormat, String attributeValue) {
            this.name = name;
            this.nameFormat = nameFormat;
            this.attributeValue = attributeValue;
        }

        public String getName() {
            return name;
        }

        public String getNameFormat() {
            return nameFormat;
        }

        public String getAttributeValue() {
            return attributeValue;
        }
    }
}
