/*
 * Reads PEM text into Java private keys and X.509 certificates. decodeChain hands a Reader to the
 * private decode loop, which takes each PEM object in order and passes the converted keys and
 * certificates to DecodingHandler callbacks. The handler that decodeChain builds keeps
 * certificates in their order and holds only the last private key. Encrypted keys are decrypted
 * with the supplied password through decryptors built on PROVIDER. Key conversion uses PROVIDER in
 * FIPS mode and a named JDK provider otherwise. Certificate, decryption and operator failures
 * surface as IllegalArgumentException, while other I/O and PEM errors propagate as IOException.
 */
package ch.dunes.crypto;

import com.vmware.o11n.security.SecurityProviderUtils;

import java.io.IOException;
import java.io.Reader;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;

import org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.openssl.EncryptionException;
import org.bouncycastle.openssl.PEMDecryptorProvider;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;
import org.bouncycastle.operator.InputDecryptorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.PKCSException;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEInputDecryptorProviderBuilder;

/**
 * Convenience class for decoding private keys and certificates.
 *
 */
public final class KeyUtils {

    /**
     * Created on first use by the no-argument getJcaPEMKeyConverter and reused after that; only
     * the FIPS-mode path reads it.
     */
    private static JcaPEMKeyConverter jcaPEMKeyConverter;

    /**
     * Obtained once when the class loads; it backs both password decryptors and the FIPS-mode key
     * converter.
     */
    private static final Provider PROVIDER = SecurityProviderUtils.configureSecurityProvider();

    /**
     * The private constructor keeps this static-only helper from being instantiated.
     */
    private KeyUtils() {
        super();
    }

    /**
     * Mutable key and certificate pair whose fields stay null until the setters are called.
     */
    public static class KeyCertHandler implements IKeyCertHandler {

        private PrivateKey key;

        private X509Certificate cert;

        @Override
        public PrivateKey getPrivateKey() {
            return this.key;
        }

        @Override
        public X509Certificate getCertificate() {
            return this.cert;
        }

        public void setPrivateKey(final PrivateKey key) {
            this.key = key;
        }

        public void setCertificate(final X509Certificate cert) {
            this.cert = cert;
        }
    }

    public interface IKeyCertHandler {

        /**
         * Returns the Private key of this entity.
         *
         * @return Private key or null if not set
         */
        PrivateKey getPrivateKey();

        /**
         * Returns the Certificate of this entity
         *
         * @return X.509 certificate or null if not set
         */
        X509Certificate getCertificate();
    }

    /**
     * Collects any number of certificates in the order they were added, plus one private key that
     * each setPrivateKey call replaces.
     */
    public static class KeyCertChainHandler implements IKeyCertChainHandler {

        private PrivateKey key;

        private List<X509Certificate> certs = new ArrayList<>();

        @Override
        public PrivateKey getPrivateKey() {
            return this.key;
        }

        @Override
        public X509Certificate[] getCertificates() {
            // Returns a fresh array on each call, so callers cannot change the internal list
            // through it.
            return this.certs.toArray(new X509Certificate[] {});
        }

        public void setPrivateKey(final PrivateKey key) {
            this.key = key;
        }

        public void addCertificate(final X509Certificate cert) {
            this.certs.add(cert);
        }
    }

    public interface IKeyCertChainHandler {
        /**
         * Returns the Private key of this entity.
         *
         * @return Private key or null if not set
         */
        PrivateKey getPrivateKey();

        /**
         * Returns the Certificate chain of this entity.
         *
         * @return X.509 certificates or null if not set
         */
        X509Certificate[] getCertificates();
    }

    /**
     * Parses an used-provided certificates/key combination (could be a full certificate chain, or a single certificate) based on the PEM format.
     * Certificate entries are imported in their order of appearance in the provided input reader. The private key from the last encountered key
     * entry is imported.
     *
     * @param in The source of the certificates/key combination
     * @param password The input stream password (if any)
     * @throws IOException
     */
    public static IKeyCertChainHandler decodeChain(final Reader in, final String password) throws IOException {
        // Certificates are appended in order of appearance; for a key pair only the private half
        // is kept. Because both key callbacks overwrite the key, an input with two keys ends up
        // holding the second one.
        final KeyCertChainHandler handler = new KeyCertChainHandler();
        decode(in, new DecodingHandler() {

            @Override
            public void on(final X509Certificate certificate) {
                handler.addCertificate(certificate);
            }

            @Override
            public void on(final KeyPair keyPair) {
                handler.setPrivateKey(keyPair.getPrivate());
            }

            @Override
            public void on(final PrivateKey privateKey) {
                handler.setPrivateKey(privateKey);
            }
        }, password);
        return handler;
    }

    /**
     * Combines both callback kinds. decode checks each kind with instanceof, so a handler that
     * implements only one kind never receives the other.
     */
    public interface DecodingHandler extends CertificateHandler, KeyHandler {
    }

    public interface KeyHandler extends DataHandler {
        void on(KeyPair keyPair);

        void on(PrivateKey privateKey);
    }

    public interface CertificateHandler extends DataHandler {
        void on(X509Certificate certificate);
    }

    /**
     * Marker type that lets decode accept any handler and test its capabilities at run time.
     */
    public interface DataHandler {
    }

    private static void decode(final Reader reader, final DataHandler handler, final String password) throws IOException {

        // try-with-resources closes the parser and, with it, the caller's Reader, whether decoding
        // ends normally or by exception.
        try (PEMParser pemParser = new PEMParser(reader)) {

            Object object;
            // Built at most once per decode call and shared by every encrypted PEM key pair in the
            // input.
            PEMDecryptorProvider pemDecryptorProvider = null;
            while ((object = pemParser.readObject()) != null) {

                if (object instanceof PEMEncryptedKeyPair && handler instanceof KeyHandler) {

                    // Encrypted key - we will use provided password
                    if (pemDecryptorProvider == null) {
                        // The password is checked only when the first encrypted key pair appears,
                        // so unencrypted input needs no password. This IllegalArgumentException is
                        // not among the caught types, so it propagates unchanged.
                        if (password == null || password.length() == 0) {
                            throw new IllegalArgumentException("Found encrypted key, but no password provided.");
                        }
                        pemDecryptorProvider = new JcePEMDecryptorProviderBuilder().setProvider(PROVIDER).build(password.toCharArray());
                    }

                    final PEMEncryptedKeyPair pemEncryptedKeyPair = (PEMEncryptedKeyPair) object;

                    // Decrypt the key pair by using the provided password
                    object = pemEncryptedKeyPair.decryptKeyPair(pemDecryptorProvider);
                    ((KeyHandler) handler).on(getJcaPEMKeyConverter("SunRsaSign").getKeyPair((PEMKeyPair) object));
                } else if (object instanceof PEMKeyPair && handler instanceof KeyHandler) {

                    // Unencrypted key - no password needed
                    final PEMKeyPair pemKeyPair = (PEMKeyPair) object;

                    ((KeyHandler) handler).on(getJcaPEMKeyConverter("SunRsaSign").getKeyPair(pemKeyPair));
                } else if (object instanceof X509CertificateHolder && handler instanceof CertificateHandler) {
                    final X509CertificateHolder certificateHolder = (X509CertificateHolder) object;

                    // Certificates are always converted with the SUN provider, whatever the FIPS
                    // mode.
                    final JcaX509CertificateConverter converter = new JcaX509CertificateConverter().setProvider("SUN");

                    ((CertificateHandler) handler).on(converter.getCertificate(certificateHolder));
                } else if (object instanceof PKCS8EncryptedPrivateKeyInfo && handler instanceof KeyHandler) {
                    // Unlike PEM key pairs, each PKCS#8 encrypted key checks the password and
                    // builds its own decryptor.
                    final PKCS8EncryptedPrivateKeyInfo pkcs8EncPrivateKeyInfo = (PKCS8EncryptedPrivateKeyInfo) object;

                    // Decrypt the private key info by using the provided password
                    final PrivateKeyInfo privateKeyInfo = toPrivateKeyInfo(pkcs8EncPrivateKeyInfo, password);
                    ((KeyHandler) handler).on(getJcaPEMKeyConverter("SunRsaSign").getPrivateKey(privateKeyInfo));

                } else if (object instanceof EncryptedPrivateKeyInfo && handler instanceof KeyHandler) {
                    // This older ASN.1 form is wrapped into PKCS8EncryptedPrivateKeyInfo and then
                    // follows the same decryption path.
                    final EncryptedPrivateKeyInfo encryptedPrivateKeyInfo = (EncryptedPrivateKeyInfo) object;

                    final PrivateKeyInfo privateKeyInfo = toPrivateKeyInfo(encryptedPrivateKeyInfo, password);
                    ((KeyHandler) handler).on(getJcaPEMKeyConverter("SunRsaSign").getPrivateKey(privateKeyInfo));
                } else if (object instanceof PrivateKeyInfo && handler instanceof KeyHandler) {
                    ((KeyHandler) handler).on(getJcaPEMKeyConverter("SunRsaSign").getPrivateKey((PrivateKeyInfo) object));
                }
            }
        } catch (final CertificateException e) {
            // PEM objects that match none of the branches above, such as types this loop does not
            // handle, are skipped silently; the catches below turn library exceptions into
            // IllegalArgumentException.
            throw new IllegalArgumentException(e.getMessage(), e);
        } catch (EncryptionException | PKCSException e) {
            // Decryption failures keep the library message unless a BadPaddingException is found
            // in the cause chain, which usually means the password was wrong.
            String message = e.getMessage();
            Throwable cause;
            // Walks the cause chain until it finds a BadPaddingException, reaches a null cause, or
            // meets a self-referencing cause. For example, with e caused by X and X caused by
            // BadPaddingException, the first step sets cause to X, the next moves temp to X and
            // sets cause to the BadPaddingException, and the loop stops.
            for (Throwable temp = e; null != (cause = temp.getCause()) && !(cause instanceof BadPaddingException) && temp != cause; temp = cause) {
            }
            if (cause instanceof BadPaddingException) {
                message = "Wrong password provided.";
            }
            throw new IllegalArgumentException(message, e);
        } catch (final OperatorCreationException e) {
            // Raised when a decryptor or converter cannot be built for the provider, for example
            // an unsupported algorithm.
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    private static PrivateKeyInfo toPrivateKeyInfo(final EncryptedPrivateKeyInfo encPrivateKeyInfo, final String password)
            throws PKCSException, OperatorCreationException {
        // Wraps the raw ASN.1 structure so both encrypted forms share one decryption routine.
        final PKCS8EncryptedPrivateKeyInfo pkcs8EncPrivateKeyInfo = new PKCS8EncryptedPrivateKeyInfo(encPrivateKeyInfo);
        return toPrivateKeyInfo(pkcs8EncPrivateKeyInfo, password);
    }

    private static PrivateKeyInfo toPrivateKeyInfo(final PKCS8EncryptedPrivateKeyInfo encPrivateKeyInfo,
            final String password) throws PKCSException, OperatorCreationException {
        // Unlike the PEM key-pair path, this check runs for every encrypted PKCS#8 key, and it
        // throws before any decryptor is built.
        if (password == null || password.length() == 0) {
            throw new IllegalArgumentException("Found encrypted key, but no password provided.");
        }

        // Built on the configured provider, like the PEM decryptor.
        final InputDecryptorProvider pkcs8Prov = new JcePKCSPBEInputDecryptorProviderBuilder().setProvider(PROVIDER).build(password.toCharArray());
        // A wrong password typically surfaces as a PKCSException, which decode maps to the "Wrong
        // password provided." message.
        return encPrivateKeyInfo.decryptPrivateKeyInfo(pkcs8Prov);
    }

    /**
     * Lazily builds the PROVIDER-based converter on the first call and returns the same instance
     * afterwards.
     */
    private static JcaPEMKeyConverter getJcaPEMKeyConverter() {
        if (jcaPEMKeyConverter == null) {
            jcaPEMKeyConverter = new JcaPEMKeyConverter().setProvider(PROVIDER);
        }
        return jcaPEMKeyConverter;
    }

    /**
     * In FIPS mode the requested provider name is ignored and the shared PROVIDER converter is
     * returned; otherwise a new converter bound to the named provider is built on every call.
     */
    private static JcaPEMKeyConverter getJcaPEMKeyConverter(final String nonFipsProvider) {
        if ( SecurityProviderUtils.isInFipsMode() ) {
            return getJcaPEMKeyConverter();
        }
        return new JcaPEMKeyConverter().setProvider(nonFipsProvider);
    }
}
