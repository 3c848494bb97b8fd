/*
 * Creates a certificate for CN example.local and O Example through an SSLCertManager bound to a
 * temporary keystore path, then writes the store to that path. It prints the first chain
 * certificate's subject and SHA-256 fingerprint. It then encrypts a string with a freshly
 * generated CipherUtils key and decrypts it with the same key.
 */
import java.io.File;
import java.security.cert.X509Certificate;

import ch.dunes.crypto.CertificateEntry;
import ch.dunes.crypto.SSLCertManager;
import ch.dunes.util.CipherUtils;

/**
 * Makes a self-signed server certificate in a keystore file, prints its fingerprint, then
 * encrypts and decrypts a string.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        File keystore = File.createTempFile("example", ".p12");
        // Only the unique path is kept, because the empty file is removed at once.
        keystore.delete();
        keystore.deleteOnExit();

        CertificateEntry entry = new CertificateEntry();
        entry.setCommonName("example.local");
        entry.setOrganization("Example");
        SSLCertManager manager = new SSLCertManager(keystore);
        X509Certificate[] chain = manager.createNewCertificate(entry, false, true);
        manager.store(keystore);
        System.out.println("Subject: " + chain[0].getSubjectX500Principal().getName());
        System.out.println("SHA-256: " + SSLCertManager.getCertFingerPrint("SHA-256", chain[0]));

        byte[] key = CipherUtils.generateKey();
        String secret = CipherUtils.encrypt(key, "a secret message");
        System.out.println("Encrypted: " + secret);
        System.out.println("Decrypted: " + CipherUtils.decrypt(key, secret));
    }
}
