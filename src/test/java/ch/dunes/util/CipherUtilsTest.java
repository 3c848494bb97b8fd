/*
 * Round-trips text through CipherUtils with a generated 48-byte key. Plain encryption gives
 * different output on each call and carries the "{riv}" prefix, while queryable encryption repeats
 * for the same key and text and changes with the key. decrypt reverses both forms, and trimIV
 * drops the first 16 bytes of the key.
 */
package ch.dunes.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class CipherUtilsTest {

    private final byte[] key = CipherUtils.generateKey();

    @Test
    void encryptsWithARandomIvAndDecryptsBack() {
        assertEquals(48, key.length);
        // The non-ASCII characters check that multi-byte text survives the encrypt and decrypt
        // round trip unchanged.
        String text = "Grüße, 東京 ✓";
        String encrypted = CipherUtils.encrypt(key, text);
        assertTrue(encrypted.startsWith("{riv}"));
        assertNotEquals(encrypted, CipherUtils.encrypt(key, text));
        assertEquals(text, CipherUtils.decrypt(key, encrypted));
    }

    @Test
    void queryableEncryptionIsRepeatable() {
        String encrypted = CipherUtils.encryptQueryable(key, "secret");
        assertEquals(encrypted, CipherUtils.encryptQueryable(key, "secret"));
        assertNotEquals(encrypted, CipherUtils.encryptQueryable(CipherUtils.generateKey(), "secret"));
        assertEquals("secret", CipherUtils.decrypt(key, encrypted));
    }

    @Test
    void trimIVDropsTheIvBytes() {
        // Expected result: bytes 16 to 47 of the 48-byte key, that is the key with its first 16
        // bytes removed.
        assertArrayEquals(Arrays.copyOfRange(key, 16, 48), CipherUtils.trimIV(key));
    }
}
