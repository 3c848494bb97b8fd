/*
 * Tests KeystoreHelper with its keystore file redirected into a JUnit temporary directory through
 * the system property that VSOPathConstants reads. It covers importing certificates under
 * generated and explicit aliases, thumbprints, DN attribute lookup, decoding of alternative names,
 * and the subjects and alternative names built for this host.
 */
package ch.dunes.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.dunes.util.network.IPHelper;

import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KeystoreHelperTest {

    private static final String KEYSTORE_PROPERTY = "ch.dunes.keystore.file";

    @TempDir
    Path dir;

    /**
     * Cleared so the temporary path can't reach other tests, which then get the default file name
     * again.
     */
    @AfterEach
    void clearProperty() {
        System.clearProperty(KEYSTORE_PROPERTY);
    }

    private static X509Certificate newCertificate() {
        return (X509Certificate) SSLCertManager.generateCertificate(new CertificateEntry(), false).getChain()[0];
    }

    @Test
    void importsCertificatesIntoTheServerKeystore() throws Exception {
        System.setProperty(KEYSTORE_PROPERTY, dir.resolve("jssecacerts").toString());
        KeyStore empty = KeyStore.getInstance(KeyStore.getDefaultType());
        // A keystore must be loaded, here with nulls to start empty, before use; saving it gives
        // the later adds a file.
        empty.load(null, null);
        KeystoreHelper.saveDunesKeyStore(empty);
        X509Certificate first = newCertificate();
        X509Certificate second = newCertificate();
        X509Certificate third = newCertificate();

        KeystoreHelper.addCertificateToDunesKeyStore(first);
        KeystoreHelper.addCertificateToDunesKeyStore(second);
        // Adding first again changes nothing, so the store holds 2: first under ssl:_imported_ and
        // second under that alias with _1 appended.
        KeystoreHelper.addCertificateToDunesKeyStore(first);
        KeyStore store = KeystoreHelper.loadDunesKeyStore();
        assertEquals(2, store.size());
        assertEquals(first, store.getCertificate("ssl:_imported_"));
        assertEquals(second, store.getCertificate("ssl:_imported__1"));

        // An explicit alias replaces what it held, so first is no longer in the store.
        KeystoreHelper.addCertificateToDunesKeyStore(third, "ssl:_imported_");
        assertEquals(third, KeystoreHelper.loadDunesKeyStore().getCertificate("ssl:_imported_"));

        Path der = Files.write(dir.resolve("first.cer"), first.getEncoded());
        // With first gone, importing it from its DER file adds it again, and with ssl:_imported_
        // and its _1 form taken, it lands under the _2 form.
        assertTrue(KeystoreHelper.addCertificateToDunesKeyStor(der.toFile()));
        assertEquals(first, KeystoreHelper.loadDunesKeyStore().getCertificate("ssl:_imported__2"));
        // Text that is no certificate yields false and adds nothing, leaving third, second and
        // first: 3 entries.
        assertFalse(KeystoreHelper.addCertificateToDunesKeyStor(Files.writeString(dir.resolve("bad.cer"), "no certificate").toFile()));
        assertEquals(3, KeystoreHelper.loadDunesKeyStore().size());
    }

    @Test
    void certificateFacts() throws Exception {
        X509Certificate cert = newCertificate();
        // Thumbprints and fingerprints are hex digests of the DER encoding, upper case and
        // colon-separated.
        HexFormat hex = HexFormat.ofDelimiter(":").withUpperCase();
        String sha1 = hex.formatHex(MessageDigest.getInstance("SHA-1").digest(cert.getEncoded()));
        assertEquals(sha1, KeystoreHelper.getThumbprint(cert));
        assertEquals(hex.formatHex(MessageDigest.getInstance("SHA-256").digest(cert.getEncoded())),
                SSLCertManager.getCertFingerPrint("SHA-256", cert));
        X509Certificate other = newCertificate();
        assertArrayEquals(new String[] { sha1, KeystoreHelper.getThumbprint(other) },
                KeystoreHelper.getThumbprints(new X509Certificate[] { cert, other }));
        // A null array gives null, not an empty array.
        assertNull(KeystoreHelper.getThumbprints(null));

        assertEquals("h", KeystoreHelper.getFromDN("CN=h,O=x", "CN"));
        assertEquals("x", KeystoreHelper.getFromDN("CN=h,O=x", "O"));
        // Quotes around a value holding a comma are removed; a missing attribute, an empty value
        // or a null DN all give the marker ( EMPTY ).
        assertEquals("a,b", KeystoreHelper.getFromDN("CN=\"a,b\",O=x", "CN"));
        assertEquals("( EMPTY )", KeystoreHelper.getFromDN("CN=h,O=x", "OU"));
        assertEquals("( EMPTY )", KeystoreHelper.getFromDN("CN=", "CN"));
        assertEquals("( EMPTY )", KeystoreHelper.getFromDN(null, "CN"));
    }

    @Test
    void alternativeNamesAreDecoded() throws Exception {
        KeyStoreUtils.KeyChainHolder holder = SSLCertManager.generateCertificate(new CertificateEntry(), false);
        X500Principal name = new X500Principal("CN=alt");
        // Built by hand so its alternative names, one DNS name and one IP address, are known.
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
                BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 60000), name, holder.getChain()[0].getPublicKey())
                .addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[] {
                        new GeneralName(GeneralName.dNSName, "test.local"), new GeneralName(GeneralName.iPAddress, "10.1.2.3") }))
                .build(new JcaContentSignerBuilder("SHA256withRSA").build((PrivateKey) holder.getKey())));

        // getAlternativeName takes the raw extension bytes and returns the entries as [tag, value]
        // lists. Tag 2 holds the DNS name string and tag 7 holds the IP as four raw bytes, unlike
        // the JDK's getSubjectAlternativeNames, which gives the IP as a string.
        List<?> names = new ArrayList<>(KeystoreHelper.getAlternativeName(cert.getExtensionValue(Extension.subjectAlternativeName.getId())));
        assertEquals(List.of(2, "test.local"), names.get(0));
        assertEquals(7, ((List<?>) names.get(1)).get(0));
        assertArrayEquals(new byte[] { 10, 1, 2, 3 }, (byte[]) ((List<?>) names.get(1)).get(1));
        assertTrue(KeystoreHelper.getAlternativeName(null).isEmpty());
    }

    @Test
    void subjectsAndAlternativeNamesOfThisHost() throws Exception {
        String host = IPHelper.getPublicHostname();
        // The default subject uses this host's canonical name with fixed OU, O and C values.
        assertEquals(new X500Principal("CN=" + host + ", OU=VMware, O=VMware, C=US"), KeystoreHelper.createX500Principal());
        assertEquals(new X500Principal("CN=h, OU=VMware, O=VMware, C=US"), KeystoreHelper.createX500Principal("h"));
        CertificateEntry entry = new CertificateEntry();
        assertEquals(KeystoreHelper.createX500Principal(), KeystoreHelper.createX500PrincipalFromEntry(entry));
        entry.setOrganizationalUnit(" ");
        entry.setCountryCode("CH");
        // A blank OU is dropped, the country comes from the entry and the other fields keep their
        // defaults; X500Principal equality ignores the spacing differences between these strings.
        assertEquals(new X500Principal("CN=" + host + ",O=VMware,C=CH"), KeystoreHelper.createX500PrincipalFromEntry(entry));

        // The certificate generated with the flag set must carry, in order, each external hostname
        // as a DNS name, then each external address first as a DNS name (tag 2) and then as an IP
        // address (tag 7).
        X509Certificate cert = (X509Certificate) SSLCertManager.generateCertificate(entry, true).getChain()[0];
        List<List<Object>> expected = new ArrayList<>();
        for (String hostname : IPHelper.getExternalHostnames()) {
            expected.add(List.of(2, hostname));
        }
        for (int tag : new int[] { 2, 7 }) {
            for (String address : IPHelper.getExternalIPAddresses()) {
                expected.add(List.of(tag, address));
            }
        }
        assertEquals(expected, new ArrayList<>(cert.getSubjectAlternativeNames()));
    }
}
