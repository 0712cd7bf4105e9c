// Stand-in: Seal replacement (system part of an ID card) for tests and the STS stand-in.
package dk.sosi.seal.model;

public class SystemInfo {
    private final CareProvider careProvider;
    private final String itSystemName;

    SystemInfo(CareProvider careProvider, String itSystemName) {
        this.careProvider = careProvider;
        this.itSystemName = itSystemName;
    }

    public CareProvider getCareProvider() {
        return careProvider;
    }

    public String getITSystemName() {
        return itSystemName;
    }
}
