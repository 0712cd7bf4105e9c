// Stand-in: Seal replacement (what SignatureUtil.sign signs and where) for tests and the STS stand-in.
package dk.sosi.seal.model;

public class SignatureConfiguration {
    final String[] referenceIds;
    final String signatureSiblingId;
    final String idAttributeName;

    public SignatureConfiguration(String[] referenceIds, String signatureSiblingId, String idAttributeName) {
        this.referenceIds = referenceIds;
        this.signatureSiblingId = signatureSiblingId;
        this.idAttributeName = idAttributeName;
    }
}
