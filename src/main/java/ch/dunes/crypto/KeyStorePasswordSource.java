package ch.dunes.crypto;

/**
 * Source of the passphrase that protects a keystore.
 */
public interface KeyStorePasswordSource {

    char[] getKeyStorePassPhrase();
}
