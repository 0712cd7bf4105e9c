package dk.medcom.dgws._2006._04.dgws_1_0;

import javax.xml.bind.annotation.XmlEnumValue;

/**
 * The security level of the Medcom header, written as its number.
 */
public enum SecurityLevel {
    @XmlEnumValue("1") L1,
    @XmlEnumValue("2") L2,
    @XmlEnumValue("3") L3,
    @XmlEnumValue("4") L4;

    public int toInt() {
        return ordinal() + 1;
    }
}
