package ch.dunes.util;

/**
 * Paths of the server's files, read from JVM system properties.
 */
public final class VSOPathConstants {

    private static final String PROPERTY_KEYSTORE_FILE = "ch.dunes.keystore.file";

    private static final String DEFAULT_KEYSTORE_FILE = "jssecacerts";

    private VSOPathConstants() {
    }

    /**
     * The server keystore file, read on every call.
     */
    public static String getKeystoreFile() {
        return System.getProperty(PROPERTY_KEYSTORE_FILE, DEFAULT_KEYSTORE_FILE);
    }
}
