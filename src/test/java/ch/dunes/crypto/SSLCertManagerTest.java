/*
 * Exercises SSLCertManager over a keystore file in a JUnit temporary directory. A manager opened
 * on a missing file starts empty, creates or regenerates a self-signed server key pair, accepts a
 * replacement key chain and writes it out, so a second manager on the same file sees the same
 * certificate. Opening a zero-length file rewrites it as an empty keystore. The stored pair can
 * also be read back through KeyStoreUtils, using the password SSLCertManager hands out for both
 * the store and the key entry.
 */
package ch.dunes.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SSLCertManagerTest {

    /**
     * JUnit gives each test its own directory and deletes it afterwards, so the file names used
     * below never clash between tests.
     */
    @TempDir
    Path dir;

    @Test
    void createsKeepsReplacesAndStoresTheServerCertificate() throws Exception {
        File file = dir.resolve("server.p12").toFile();
        SSLCertManager manager = new SSLCertManager(file);
        // Opening a missing file neither creates it nor adds an entry; the file only appears once
        // store is called.
        assertEquals(0, manager.size());
        assertFalse(file.exists());

        CertificateEntry entry = new CertificateEntry();
        entry.setCommonName("server.test");
        entry.setOrganizationalUnit("Unit");
        entry.setOrganization("Org");
        entry.setCountryCode("CH");
        entry.setSignatureAlgorithm(SSLCertManager.SIGNATURE_ALGORITHM_SHA512WITHRSA);
        // The third argument true allows an existing pair to be overwritten; element 0 of the
        // returned chain is the new server certificate.
        X509Certificate created = manager.createNewCertificate(entry, false, true)[0];
        assertEquals("CN=server.test,OU=Unit,O=Org,C=CH", created.getSubjectX500Principal().getName());
        // An issuer equal to the subject, together with the verify call against the certificate's
        // own public key below, shows the certificate is self-signed.
        assertEquals(created.getSubjectX500Principal(), created.getIssuerX500Principal());
        assertEquals("SHA512withRSA", created.getSigAlgName());
        assertEquals(created, manager.getCertificate());
        created.verify(created.getPublicKey());

        // Without override the existing pair stays.
        assertNull(manager.createNewCertificate(entry, false, false));
        assertEquals(created, manager.getCertificate());
        // Unlike createNewCertificate without override, generateNewCertificate replaces the
        // existing pair, so the manager now returns a different certificate.
        Certificate generated = manager.generateNewCertificate()[0];
        assertNotEquals(created, generated);
        assertEquals(generated, manager.getCertificate());

        // The static generateCertificate builds a key and chain that are not yet held by the
        // manager; replaceSslCertificate then installs them.
        KeyStoreUtils.KeyChainHolder holder = SSLCertManager.generateCertificate(new CertificateEntry(), false);
        manager.replaceSslCertificate(holder);
        assertEquals(holder.getChain()[0], manager.getCertificate());
        // A holder with a null key is refused with SSLCertManagerException, and the store still
        // holds exactly one entry afterwards.
        assertThrows(SSLCertManagerException.class,
                () -> manager.replaceSslCertificate(new KeyStoreUtils.KeyChainHolder(null, holder.getChain())));
        assertEquals(1, manager.size());

        manager.store(file);
        // Reloading from the stored file proves the replaced chain, not the generated one, was
        // written.
        SSLCertManager reloaded = new SSLCertManager(file);
        assertTrue(reloaded.hasDefaultKeyPair());
        assertEquals(holder.getChain()[0], reloaded.getCertificate());
    }

    @Test
    void emptyFileIsReset() throws Exception {
        File file = dir.resolve("empty.p12").toFile();
        // A file that exists but is empty must not fail to load: the constructor writes a
        // non-empty keystore into it that has no key pair.
        assertTrue(file.createNewFile());
        assertEquals(0, new SSLCertManager(file).size());
        assertTrue(file.length() > 0);
        assertFalse(new SSLCertManager(file).hasDefaultKeyPair());
    }

    @Test
    void keyChainIsReadFromAKeystoreFile() throws Exception {
        File file = dir.resolve("keys.p12").toFile();
        SSLCertManager manager = new SSLCertManager(file);
        Certificate[] chain = manager.generateNewCertificate();
        manager.store(file);
        // The same password opens the keystore and the key entry, so it is passed twice to
        // getKeyChainFromKeyStore.
        String password = new String(SSLCertManager.getKeystorePassword());

        KeyStoreUtils.KeyChainHolder holder = KeyStoreUtils.getKeyChainFromKeyStore(file, password,
                SSLCertManager.VCO_CERTIFICATE_ALIAS, password);
        assertArrayEquals(chain, holder.getChain());
        // parseCertificateForPrivateKey picks out chain[0], the certificate that belongs to the
        // holder's key.
        assertEquals(chain[0], KeyStoreUtils.parseCertificateForPrivateKey(holder));
        // Serialising and deserialising the holder must keep both the key and the full chain.
        KeyStoreUtils.KeyChainHolder copy = KeyStoreUtils.KeyChainHolder
                .deserializeHolder(KeyStoreUtils.KeyChainHolder.serializeHolder(holder));
        assertEquals(holder.getKey(), copy.getKey());
        assertArrayEquals(chain, copy.getChain());

        // A null alias, an alias that is not in the store, and a wrong store password each end in
        // SSLCertManagerException.
        assertThrows(SSLCertManagerException.class, () -> KeyStoreUtils.getKeyChainFromKeyStore(file, password, null, password));
        assertThrows(SSLCertManagerException.class, () -> KeyStoreUtils.getKeyChainFromKeyStore(file, password, "other", password));
        assertThrows(SSLCertManagerException.class,
                () -> KeyStoreUtils.getKeyChainFromKeyStore(file, "wrong", SSLCertManager.VCO_CERTIFICATE_ALIAS, password));
    }
}
