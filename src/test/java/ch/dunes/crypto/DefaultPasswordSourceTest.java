/*
 * Pins the passphrase DefaultPasswordSource derives from "ab" and "cd" to "dcba", which is the
 * reverse of their concatenation.
 */
package ch.dunes.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class DefaultPasswordSourceTest {

    @Test
    void passphraseIsIdAndNameReversed() {
        assertEquals("dcba", new String(new DefaultPasswordSource("ab", "cd").getKeyStorePassPhrase()));
    }
}
