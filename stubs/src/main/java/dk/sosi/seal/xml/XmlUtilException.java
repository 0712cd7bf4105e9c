// Stand-in: Seal replacement (XML read/write failure) for tests and the STS stand-in.
package dk.sosi.seal.xml;

public class XmlUtilException extends RuntimeException {
    public XmlUtilException(String message, Throwable cause) {
        super(message, cause);
    }
}
