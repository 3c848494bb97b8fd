/*
 * Holds one keystore in memory, loaded from a file when the object is built, and manages its SSL
 * key entry under the `dunes` alias. Callers create a self-signed 2048-bit RSA certificate or
 * install a supplied key and chain. These changes stay in memory until `store` writes the whole
 * keystore to a file. The keystore password comes from the `ks.password` system property or a
 * built-in default. That same password protects both the store and the key entry.
 */
package ch.dunes.crypto;

import com.vmware.o11n.security.SecurityProviderUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.CertIOException;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class SSLCertManager {

    public static final String VCO_CERTIFICATE_ALIAS = "dunes";
    private static final int KEY_SIZE = 2048;

    @Deprecated
    public static final String SIGNATURE_ALGORITHM_SHA1WITHRSA = "SHA1WITHRSA";
    public static final String SIGNATURE_ALGORITHM_SHA256WITHRSA = "SHA256WITHRSA";
    public static final String SIGNATURE_ALGORITHM_SHA512WITHRSA = "SHA512WITHRSA";

    /**
     * Used as the number of days the generated certificate remains valid.
     */
    private static int CA_VALIDITY_DAYS = 3650;

    static {
        // Static initializers run in textual order, and the field below has no initializer of its
        // own. The value set here is therefore kept.
        final String prop = System.getProperty("ks.password");
        if(prop != null){
            ksPassword = prop.toCharArray();
        }
        else{
            ksPassword = new char[]{ 'c', 'h', 'a', 'n', 'g', 'e', 'm', 'e' };
        }
    }


    private static char[] ksPassword;

    /**
     * The only copy of the store's contents for this instance; nothing reaches disk except through
     * `store`.
     */
    private final KeyStore keyStore;

    /**
     * Creates an instance of SSLCertManager based on a given keystore file.
     * @param keyStoreFile the keystore file location
     * @throws SSLCertManagerException
     */
    public SSLCertManager(File keyStoreFile) throws SSLCertManagerException{
        InputStream keyStoreInputStream = null;
        try {
            SecurityProviderUtils.configureSecurityProvider();
            keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // A missing file leaves an empty in-memory store and writes nothing. An empty or
            // truncated file is replaced on disk right away by an empty store.
            if(keyStoreFile.exists()) {
                try {
                    keyStoreInputStream = new BufferedInputStream(new FileInputStream(keyStoreFile));
                    if (keyStoreFile.length() == 0) {
                        // An empty file ends early too; PKCS12, the default type since Java 9, would
                        // report it as a malformed store instead.
                        throw new EOFException("Empty keystore file");
                    }
                    keyStore.load(keyStoreInputStream, ksPassword);
                } catch (EOFException e) {
                    // Resets to an empty store and immediately overwrites the unreadable file with
                    // a valid empty one.
                    keyStore.load(null, ksPassword);
                    store(keyStoreFile);
                }
            }
            else{
                keyStore.load(null, null);
            }
        } catch (NoSuchAlgorithmException | CertificateException | KeyStoreException | IOException e) {
            throw new SSLCertManagerException(e);
        }
        finally {
            IOUtils.closeQuietly(keyStoreInputStream);
        }
    }

    /**
     * Validates that default keypair is in place in the keystore.
     * @return <code>true </code> if the default keypair exists, <code>false</code> otherwise
     * @throws SSLCertManagerException
     */
    public boolean hasDefaultKeyPair() throws SSLCertManagerException{
        try {
            return null != keyStore.getCertificate(VCO_CERTIFICATE_ALIAS);
        } catch (KeyStoreException e) {
            throw new SSLCertManagerException(e);
        }
    }

    public Certificate getCertificate() throws KeyStoreException {
        return keyStore.getCertificate(VCO_CERTIFICATE_ALIAS);
    }

    /**
     * Builds a self-signed certificate in which subject and issuer are the same principal, taken
     * from `entry`. It returns the new private key with a one-element chain. `entry` must not be
     * null here, because its signature algorithm is read directly.
     */
    public static KeyStoreUtils.KeyChainHolder generateCertificate(CertificateEntry entry, boolean alternatives){
        try {
            X500Principal principal = KeystoreHelper.createX500PrincipalFromEntry(entry);
            String signatureAlgorithm = StringUtils.isNotBlank(entry.getSignatureAlgorithm())? entry.getSignatureAlgorithm() : SIGNATURE_ALGORITHM_SHA256WITHRSA;
            
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(KEY_SIZE);
            KeyPair pair = generator.generateKeyPair();      

            PublicKey pub = pair.getPublic();
            PrivateKey priv = pair.getPrivate();
            
            // The `L` suffixes keep the product in long arithmetic: 3650 days is 315,360,000,000
            // ms, far above the int limit of 2,147,483,647.
            final long validityMs = CA_VALIDITY_DAYS * 24L * 60L * 60L * 1000L;
            // The start date is set one day in the past, so hosts whose clocks lag slightly still
            // accept the certificate as valid.
            final Date now = new Date(System.currentTimeMillis() - 1000L * 60 * 60 * 24);
            final Date after = new Date(System.currentTimeMillis() + validityMs);

            // The serial number is the current time in milliseconds. Both key usage (key
            // encipherment and digital signature) and extended key usage (server authentication)
            // are marked critical.
            X509v3CertificateBuilder certBuilder = new JcaX509v3CertificateBuilder(principal,
                    BigInteger.valueOf(System.currentTimeMillis()),
                    now, after, principal, pub)
                    .addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyEncipherment | KeyUsage.digitalSignature))
                    .addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_serverAuth));
            if(alternatives) {
                certBuilder = KeystoreHelper.fillSSLAlternativeNames(certBuilder);
            }
            ContentSigner signer = new JcaContentSignerBuilder(signatureAlgorithm)
                    .build(priv);

            X509CertificateHolder certHolder = certBuilder.build(signer);
            X509Certificate certificate = new JcaX509CertificateConverter()
                    .getCertificate(certHolder);

            final X509Certificate[] chain = new X509Certificate[1];
            chain[0] = certificate;
            return new KeyStoreUtils.KeyChainHolder(priv, chain);

        } catch (NoSuchAlgorithmException | IllegalStateException| CertIOException
                | OperatorCreationException | CertificateException e) {
            throw new SSLCertManagerException(e);
        }
    }



    /**
     * Generates a new random self signed keypair for the VCO keystore.
     *
     * It will override any existing self signed certificate in the keystore.
     * @return the certificate chain that has been generated
     * @throws SSLCertManagerException
     *
     */
    public X509Certificate[] generateNewCertificate () throws SSLCertManagerException {
        return createNewCertificate(new CertificateEntry(), true, true);
    }

    /**
     * Returns null and leaves the store untouched when a `dunes` entry exists and `override` is
     * false. A blank signature algorithm is written back into the caller's entry as SHA-256 with
     * RSA.
     */
    public X509Certificate[] createNewCertificate (CertificateEntry entry, boolean alternatives, boolean override) throws SSLCertManagerException {
        if(entry == null) {
            entry = new CertificateEntry();
        }
        if (hasDefaultKeyPair() && !override) {
            return null;
        }

        if(StringUtils.isBlank(entry.getSignatureAlgorithm())) {
            entry.setSignatureAlgorithm(SIGNATURE_ALGORITHM_SHA256WITHRSA);
        }

        try {
            final KeyStoreUtils.KeyChainHolder holder = generateCertificate(entry, alternatives);
            // The old entry is removed first, then the new key is stored under the keystore
            // password, so `getKeystorePassword` also unlocks it.
            keyStore.deleteEntry(VCO_CERTIFICATE_ALIAS);
            keyStore.setKeyEntry(VCO_CERTIFICATE_ALIAS, holder.getKey(), ksPassword, holder.getChain());
            // The cast holds because `generateCertificate` builds the chain as an
            // `X509Certificate[]`.
            return (X509Certificate[]) holder.getChain();

        } catch (KeyStoreException | IllegalStateException e) {
            throw new SSLCertManagerException(e);
        }
    }


    /**
     * Needs a non-null private key. The chain is passed on to `setKeyEntry` as given.
     */
    public void replaceSslCertificate(KeyStoreUtils.KeyChainHolder holder) throws SSLCertManagerException {
        if(holder == null || holder.getKey() == null) {
            throw new SSLCertManagerException("No private key is provided as a replacement of the Orchestrator SSL certificate.");
        }

        try {
            keyStore.deleteEntry(VCO_CERTIFICATE_ALIAS);
            keyStore.setKeyEntry(VCO_CERTIFICATE_ALIAS, holder.getKey(), ksPassword, holder.getChain());
        } catch (KeyStoreException e) {
            throw new SSLCertManagerException(e);
        }

    }

    /**
     * Store changes in the keystore file.
     * @throws SSLCertManagerException
     */
    public void store(File keyStoreFile) throws SSLCertManagerException{
        // Writes the current in-memory store to the given file, and the finally block closes the
        // stream quietly.
        OutputStream keyStoreOutputStream = null;
        try {
            keyStoreOutputStream = new BufferedOutputStream(new FileOutputStream(keyStoreFile));
            keyStore.store(keyStoreOutputStream, ksPassword);
        } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException e) {
            throw new SSLCertManagerException(e);
        }
        finally {
            IOUtils.closeQuietly(keyStoreOutputStream);
        }

    }


    public int size() throws SSLCertManagerException{
        try {
            return keyStore.size();
        } catch (KeyStoreException e) {
            throw new SSLCertManagerException(e);
        }
    }

    /**
     * `type` is a `MessageDigest` algorithm name, and the output uses the same colon hex format as
     * `KeystoreHelper.hexIt`. `getCertFingerPrint("SHA-1", c)` therefore equals
     * `KeystoreHelper.getThumbprint(c)`.
     */
    public static String getCertFingerPrint(String type, Certificate certificate)
            throws CertificateEncodingException, NoSuchAlgorithmException {
        byte[] encoded = certificate.getEncoded();
        final MessageDigest md = MessageDigest.getInstance(type);
        final byte[] digest = md.digest(encoded);
        return KeystoreHelper.hexIt(digest);
    }

    /**
     * Returns a copy, so a caller that clears or edits the array does not change the password this
     * class uses.
     */
    public static char[] getKeystorePassword(){
        return Arrays.copyOf(ksPassword, ksPassword.length);
    }

}
