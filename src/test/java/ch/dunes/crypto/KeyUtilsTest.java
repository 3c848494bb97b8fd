/*
 * Tests KeyUtils.decodeChain on PEM text written with Bouncy Castle's JcaPEMWriter: certificates
 * and keys mixed in one stream, unencrypted PKCS#1 and PKCS#8 keys, and keys encrypted in both
 * formats. Each test instance gets two freshly generated certificate chains. The encrypted cases
 * also check the exact error messages for a missing or a wrong password.
 */
package ch.dunes.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vmware.o11n.security.SecurityProviderUtils;

import java.io.StringReader;
import java.io.StringWriter;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.X509Certificate;

import org.bouncycastle.openssl.PKCS8Generator;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JcaPKCS8Generator;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8EncryptorBuilder;
import org.bouncycastle.openssl.jcajce.JcePEMEncryptorBuilder;
import org.junit.jupiter.api.Test;

class KeyUtilsTest {

    private static final char[] PASSWORD = "secret".toCharArray();
    /**
     * Registering the FIPS provider in the static initializer makes it available before any
     * encryptor builder below is pointed at it.
     */
    private static final Provider PROVIDER = SecurityProviderUtils.configureSecurityProvider();

    private final KeyStoreUtils.KeyChainHolder first = SSLCertManager.generateCertificate(new CertificateEntry(), false);
    private final KeyStoreUtils.KeyChainHolder second = SSLCertManager.generateCertificate(new CertificateEntry(), false);

    @Test
    void decodesAChainInOrderAndTheLastKey() throws Exception {
        PrivateKey key = (PrivateKey) first.getKey();
        // The text holds two certificates, then second's key, then first's key last as unencrypted
        // PKCS#8 (null encryptor). The asserts require the certificates in text order and the key
        // to be that last one.
        String pem = pem(second.getChain()[0]) + pem(first.getChain()[0])
                + pem(second.getKey()) + pem(new JcaPKCS8Generator(key, null));

        KeyUtils.IKeyCertChainHandler handler = KeyUtils.decodeChain(new StringReader(pem), null);
        assertArrayEquals(new X509Certificate[] { (X509Certificate) second.getChain()[0],
                (X509Certificate) first.getChain()[0] }, handler.getCertificates());
        assertEquals(key, handler.getPrivateKey());
        // PKCS#1 alone.
        assertEquals(key, KeyUtils.decodeChain(new StringReader(pem(key)), null).getPrivateKey());
    }

    @Test
    void decodesEncryptedKeysWithThePassword() throws Exception {
        String pkcs1 = encryptedPkcs1();
        String pkcs8 = encryptedPkcs8();
        assertEquals(first.getKey(), KeyUtils.decodeChain(new StringReader(pkcs1), "secret").getPrivateKey());
        assertEquals(first.getKey(), KeyUtils.decodeChain(new StringReader(pkcs8), "secret").getPrivateKey());

        for (String encrypted : new String[] { pkcs1, pkcs8 }) {
            // The messages are compared verbatim, so rewording them in KeyUtils breaks this test.
            assertEquals("Found encrypted key, but no password provided.", assertThrows(IllegalArgumentException.class,
                    () -> KeyUtils.decodeChain(new StringReader(encrypted), null)).getMessage());
            assertEquals("Wrong password provided.", assertThrows(IllegalArgumentException.class,
                    () -> KeyUtils.decodeChain(new StringReader(encrypted), "wrong")).getMessage());
        }
    }

    private String encryptedPkcs1() throws Exception {
        StringWriter out = new StringWriter();
        try (JcaPEMWriter writer = new JcaPEMWriter(out)) {
            // Writes the traditional OpenSSL encrypted form, with the cipher and IV in the
            // Proc-Type and DEK-Info headers.
            writer.writeObject(first.getKey(), new JcePEMEncryptorBuilder("AES-128-CBC").setProvider(PROVIDER).build(PASSWORD));
        }
        return out.toString();
    }

    /** PBES2 with AES-256-CBC, what openssl pkcs8 -topk8 writes by default. */
    private String encryptedPkcs8() throws Exception {
        return pem(new JcaPKCS8Generator((PrivateKey) first.getKey(),
                new JceOpenSSLPKCS8EncryptorBuilder(PKCS8Generator.AES_256_CBC).setProvider(PROVIDER).setPassword(PASSWORD).build()));
    }

    private static String pem(Object object) throws Exception {
        StringWriter out = new StringWriter();
        // Closing the writer in the try block flushes its buffer into the StringWriter; reading
        // out before that could return incomplete text.
        try (JcaPEMWriter writer = new JcaPEMWriter(out)) {
            writer.writeObject(object);
        }
        return out.toString();
    }
}
