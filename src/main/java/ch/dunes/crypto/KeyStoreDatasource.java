/*
 * Contract for storing keystore bytes and listing stored keystores. Operations that take no name,
 * such as loadKeyStore, saveKeyStore and keyStoreExists, carry no identity of their own, so they
 * depend on the selection made earlier through setSelector.
 */
package ch.dunes.crypto;

import java.io.IOException;
import java.util.List;

/**
 * Storage of keystore bytes, one keystore chosen by setSelector.
 */
public interface KeyStoreDatasource {

    void deleteKeystore();

    boolean keystoreNameExists();

    List<Metadata> listKeystores();

    void setSelector(String... selector);

    Keystore loadKeyStore() throws IOException;

    void saveKeyStore(byte[] data) throws IOException;

    /**
     * Carries the checksum the caller loaded with and the current one, so an implementation can
     * reject the write with ChecksumMismatchException.
     */
    void saveKeyStore(byte[] data, String originalChecksum, String currentChecksum) throws IOException, ChecksumMismatchException;

    boolean keyStoreExists();

    String getKeyStoreName();

    String getKeyStoreVersion() throws IOException;

    /**
     * Id and name of a stored keystore.
     */
    class Metadata {
        private final String id;
        private final String name;

        public Metadata(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Content and checksum of a stored keystore.
     */
    class Keystore {
        private final byte[] content;
        private final String checksum;

        public Keystore(byte[] content, String checksum) {
            // The array is kept by reference and getContent returns that same array, so later
            // changes by either side show through.
            this.content = content;
            this.checksum = checksum;
        }

        public byte[] getContent() {
            return content;
        }

        public String getChecksum() {
            return checksum;
        }
    }
}
