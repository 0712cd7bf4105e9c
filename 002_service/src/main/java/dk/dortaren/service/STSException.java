package dk.dortaren.service;

/**
 * The STS answered with a SOAP fault; the message is its fault string.
 */
public class STSException extends Exception {
    private static final long serialVersionUID = 1L;

    public STSException(String faultString) {
        super(faultString);
    }
}
