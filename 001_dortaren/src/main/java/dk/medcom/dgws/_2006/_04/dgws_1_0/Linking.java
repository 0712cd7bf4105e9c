/*
 * JAXB mapping of the Medcom Linking element: flow, message and in-response-to IDs as child
 * elements.
 */
package dk.medcom.dgws._2006._04.dgws_1_0;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder fixes the element order on marshal: FlowID, MessageID, then InResponseToMessageID.
 */
@XmlType(propOrder = {"flowID", "messageID", "inResponseToMessageID"})
public class Linking {
    @XmlElement(name = "FlowID")
    private String flowID;
    // MedcomHeaderCopier.assignNewMessageId replaces this value with a fresh nonce.
    @XmlElement(name = "MessageID")
    private String messageID;
    // Stays null when absent, and JAXB then writes no element for it.
    @XmlElement(name = "InResponseToMessageID")
    private String inResponseToMessageID;

    public String getFlowID() {
        return flowID;
    }

    public void setFlowID(String flowID) {
        this.flowID = flowID;
    }

    public String getMessageID() {
        return messageID;
    }

    public void setMessageID(String messageID) {
        this.messageID = messageID;
    }

    public String getInResponseToMessageID() {
        return inResponseToMessageID;
    }

    public void setInResponseToMessageID(String inResponseToMessageID) {
        this.inResponseToMessageID = inResponseToMessageID;
    }
}
