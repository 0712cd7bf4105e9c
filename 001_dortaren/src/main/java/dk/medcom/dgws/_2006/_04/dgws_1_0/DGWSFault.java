package dk.medcom.dgws._2006._04.dgws_1_0;

/**
 * A DGWS fault: the message and the DGWS fault code, such as "invalid_signature".
 */
public class DGWSFault extends Exception {
    private static final long serialVersionUID = 1L;
    private final String faultCode;

    public DGWSFault(String message, String faultCode) {
        super(message);
        this.faultCode = faultCode;
    }

    public String getFaultCode() {
        return faultCode;
    }
}
