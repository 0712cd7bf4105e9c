/*
 * JAXB mapping of the Medcom header element: four child elements written in the fixed propOrder,
 * with fields bound directly through the package's accessor type. Any XML attribute not mapped to
 * a field is gathered into otherAttributes on unmarshal and written back on marshal. That lets
 * values such as Namespace.SERVICE_NOT_AFTER travel with the header.
 */
package dk.medcom.dgws._2006._04.dgws_1_0;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAnyAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;

/**
 * The Medcom header: security level, linking, flow status and non-repudiation request. Attributes
 * outside the schema, such as serviceNotAfter, are kept in otherAttributes.
 */
@XmlRootElement(name = "Header")
@XmlType(propOrder = {"securityLevel", "linking", "flowStatus", "requireNonRepudiationReceipt"})
public class Header {
    // Written as the enum's XmlEnumValue, so L3 appears as 3.
    @XmlElement(name = "SecurityLevel")
    private SecurityLevel securityLevel;
    @XmlElement(name = "Linking")
    private Linking linking;
    @XmlElement(name = "FlowStatus")
    private FlowStatus flowStatus;
    @XmlElement(name = "RequireNonRepudiationReceipt")
    private YesNo requireNonRepudiationReceipt;
    // Starts as an empty map, so an instance built in code can accept extra attributes at once.
    @XmlAnyAttribute
    private Map<QName, String> otherAttributes = new HashMap<QName, String>();

    public SecurityLevel getSecurityLevel() {
        return securityLevel;
    }

    public void setSecurityLevel(SecurityLevel securityLevel) {
        this.securityLevel = securityLevel;
    }

    public Linking getLinking() {
        return linking;
    }

    public void setLinking(Linking linking) {
        this.linking = linking;
    }

    public FlowStatus getFlowStatus() {
        return flowStatus;
    }

    public void setFlowStatus(FlowStatus flowStatus) {
        this.flowStatus = flowStatus;
    }

    public YesNo getRequireNonRepudiationReceipt() {
        return requireNonRepudiationReceipt;
    }

    public void setRequireNonRepudiationReceipt(YesNo requireNonRepudiationReceipt) {
        this.requireNonRepudiationReceipt = requireNonRepudiationReceipt;
    }

    // The live map: a put here, such as serviceNotAfter, appears on the marshalled element.
    public Map<QName, String> getOtherAttributes() {
        return otherAttributes;
    }
}
