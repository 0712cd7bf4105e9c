package dk.dortaren.util.headers;

/**
 * The Security and Medcom headers for one call, as XML text.
 */
public class DGWSHeaderAsStringWrapper {
    private final String securityHeader;
    private final String medcomHeader;

    public DGWSHeaderAsStringWrapper(String securityHeader, String medcomHeader) {
        this.securityHeader = securityHeader;
        this.medcomHeader = medcomHeader;
    }

    public String getSecurityHeader() {
        return securityHeader;
    }

    public String getMedcomHeader() {
        return medcomHeader;
    }
}
