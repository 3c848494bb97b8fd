package ch.dunes.crypto;

/**
 * Thrown when a keystore is saved against a checksum that no longer matches the stored one.
 */
public class ChecksumMismatchException extends Exception {

    private static final long serialVersionUID = 1L;

    public ChecksumMismatchException(String message) {
        super(message);
    }
}
