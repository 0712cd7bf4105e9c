// Stand-in: Seal replacement (care provider of an ID card) for tests and the STS stand-in.
package dk.sosi.seal.model;

public class CareProvider {
    private final String type;
    private final String id;
    private final String orgName;

    public CareProvider(String type, String id, String orgName) {
        this.type = type;
        this.id = id;
        this.orgName = orgName;
    }

    public String getType() {
        return type;
    }

    public String getID() {
        return id;
    }

    public String getOrgName() {
        return orgName;
    }
}
