/*
 * Runtime exception with message-only, cause-only and message-plus-cause constructors; with only a
 * cause, Throwable takes the cause's toString as its message.
 */
package ch.dunes.crypto;

/**
 * Unchecked, so SSLCertManager.generateCertificate can throw it without declaring it.
 */
public class SSLCertManagerException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public SSLCertManagerException(String message) {
        super(message);
    }

    public SSLCertManagerException(Throwable cause) {
        super(cause);
    }

    public SSLCertManagerException(String message, Throwable cause) {
        super(message, cause);
    }
}
