package ch.dunes.crypto;

/**
 * Checked failure of a keystore manager operation.
 */
public class KeyStoreManagerException extends Exception {

    private static final long serialVersionUID = 1L;

    public KeyStoreManagerException(String message, Throwable cause) {
        super(message, cause);
    }
}
