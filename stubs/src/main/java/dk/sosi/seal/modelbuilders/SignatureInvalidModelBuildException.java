// Stand-in: Seal replacement (invalid ID card signature) for tests and the STS stand-in.
package dk.sosi.seal.modelbuilders;

public class SignatureInvalidModelBuildException extends ModelBuildException {
    public SignatureInvalidModelBuildException(String message) {
        super(message);
    }
}
