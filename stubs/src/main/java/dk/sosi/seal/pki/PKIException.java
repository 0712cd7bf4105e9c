// Stand-in: Seal replacement (certificate not trusted) for tests and the STS stand-in.
package dk.sosi.seal.pki;

public class PKIException extends RuntimeException {
    public PKIException(String message) {
        super(message);
    }
}
