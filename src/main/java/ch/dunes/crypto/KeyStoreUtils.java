/*
 * Loads a private key and its certificate chain from a key store file into a serializable
 * KeyChainHolder. It can also pull the first certificate of such a holder's chain, and it turns
 * holders into bytes and back with Java serialization. getKeyChainFromKeyStore reads the file
 * through toKeyStore. parseCertificateForPrivateKey copies the holder into a throwaway in-memory
 * key store of the platform default type. Checked key store and I/O failures are rewrapped as
 * SSLCertManagerException.
 */
package ch.dunes.crypto;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.UUID;

import org.apache.commons.io.IOUtils;

public class KeyStoreUtils {

    public static KeyChainHolder getKeyChainFromKeyStore(final File keyStoreFile, final String keyStorePassword,
            final String sslAlias, final String keyPassword) throws SSLCertManagerException {

            // The alias is checked before the file is opened, so a missing alias fails without any
            // I/O.
            if (sslAlias == null) {
                throw new SSLCertManagerException("Alias for the imported SSL certificate contained in the keystore must be provided.");
            }
            try {
                final KeyStore sslKeyStore = toKeyStore(keyStoreFile, keyStorePassword);

                // A null key password is passed to getKey as a null char array, not as an empty
                // one.
                final Key key = sslKeyStore.getKey(sslAlias, keyPassword != null ? keyPassword.toCharArray() : null);
                // KeyStore.getKey returns null when the alias is absent or names an entry with no
                // key, so that case gets its own message here rather than a later null failure.
                if (key == null) {
                    throw new SSLCertManagerException("No private key for the provided alias: '" + sslAlias + "' is found in the provided keystore.");
                }

                // getCertificateChain returns null when the alias has no chain, and the holder is
                // then built with a null chain.
                final Certificate[] chain = sslKeyStore.getCertificateChain(sslAlias);
                return new KeyChainHolder(key, chain);
            } catch (final KeyStoreException | UnrecoverableKeyException | NoSuchAlgorithmException | CertificateException
                    | IOException e) {
                throw new SSLCertManagerException(e);
            }
    }

    public static X509Certificate parseCertificateForPrivateKey(KeyChainHolder holder) throws SSLCertManagerException {
            try {
                // A random alias and a random entry password keep the temporary store
                // self-contained; neither value is kept after the method returns.
                final String alias = UUID.randomUUID().toString();
                final String password = UUID.randomUUID().toString();

                final KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());

                // Loading with a null stream initialises an empty key store, and setKeyEntry would
                // throw KeyStoreException on a store that was never loaded.
                keystore.load(null, null);

                // When the key is a PrivateKey, setKeyEntry requires a chain, so a holder without
                // a usable chain fails here and is reported as SSLCertManagerException.
                keystore.setKeyEntry(alias, holder.getKey(), password.toCharArray(), holder.getChain());

                // For a key entry, getCertificate returns the first certificate of the stored
                // chain, so the result is chain[0] as stored.
                return (X509Certificate) keystore.getCertificate(alias);
            } catch (final KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException e) {
                throw new SSLCertManagerException(
                                        "The provided key and certificate are not valid to be set as a Keystore key entry.", e);
            }
    }
    /**
     * Opens the file, loads it as the platform default key store type with the given password, and
     * returns the loaded store.
     */
    private static KeyStore toKeyStore(final File file, final String keyStorePassword)
            throws NoSuchAlgorithmException, CertificateException, IOException, KeyStoreException {
                    InputStream ksInputStream = null;
                    try {
                            ksInputStream = new BufferedInputStream(new FileInputStream(file));
                            final KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
                            // With a null password the JDK still loads the store but skips its
                            // integrity check.
                            if (keyStorePassword != null) {
                                    keystore.load(ksInputStream, keyStorePassword.toCharArray());
                            } else {
                                    // do not require keystore password
                                    keystore.load(ksInputStream, null);
                            }
                            return keystore;
                    } finally {
                            // Closing in finally releases the file handle even when load throws,
                            // and closeQuietly also accepts null if the stream constructor failed.
                            IOUtils.closeQuietly(ksInputStream);
                    }
    }


    /**
     * Carries a key and its chain together so the pair can be passed around or stored as bytes; it
     * implements Serializable so serializeHolder and deserializeHolder can round-trip it.
     */
    public static class KeyChainHolder implements Serializable {


        private static final long serialVersionUID = 1L;

        private Key key;

        private Certificate[] chain;

        public KeyChainHolder(final Key keyParam, final Certificate[] chainParam) {
            this.key = keyParam;
            this.chain = chainParam;
        }

        public Key getKey() {
            return this.key;
        }


        public Certificate[] getChain() {
            return this.chain;
        }

        /**
         * Writes the holder with ObjectOutputStream into an in-memory buffer and returns the
         * buffer's bytes.
         */
        public static byte[] serializeHolder(final KeyChainHolder holder) throws IOException 
        {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final ObjectOutputStream stream = new ObjectOutputStream(out);
            stream.writeObject(holder);
            // ObjectOutputStream buffers block data, so without this flush toByteArray could
            // return a truncated stream.
            stream.flush();
            return out.toByteArray();
        }

        public static KeyChainHolder deserializeHolder(final byte[] data) throws ClassNotFoundException, IOException {
            final ByteArrayInputStream in = new ByteArrayInputStream(data);
            final ObjectInputStream stream = new ObjectInputStream(in);

            // A stream holding any other object type fails here with ClassCastException.
            return (KeyChainHolder) stream.readObject();
        }
    }
}
