// Stand-in: Seal replacement (ID card build failure) for tests and the STS stand-in.
package dk.sosi.seal.modelbuilders;

public class ModelBuildException extends RuntimeException {
    public ModelBuildException(String message) {
        super(message);
    }
}
