/*
 * Encrypts and decrypts UTF-8 strings with AES in CBC mode with PKCS7 padding through the Bouncy
 * Castle FIPS API. Every public method takes one combined key array whose first 16 bytes act as a
 * fixed IV and whose remaining bytes are the AES key, the layout generateKey produces. encrypt
 * stores a fresh random IV in front of the ciphertext and marks the result with "{riv}", while
 * encryptQueryable reuses the key's IV so equal inputs give equal outputs. decrypt checks for the
 * marker to pick the matching format, and checked IO errors are rethrown as RuntimeException.
 */
package ch.dunes.util;

import ch.dunes.login.Base64;
import ch.dunes.util.security.SecureRandomUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.bouncycastle.crypto.CipherOutputStream;
import org.bouncycastle.crypto.SymmetricSecretKey;
import org.bouncycastle.crypto.fips.FipsAES;
import org.bouncycastle.crypto.fips.FipsInputDecryptor;
import org.bouncycastle.crypto.fips.FipsOutputEncryptor;
import org.bouncycastle.crypto.fips.FipsSymmetricKeyGenerator;
import org.bouncycastle.crypto.fips.FipsSymmetricOperatorFactory;

public class CipherUtils {

    /**
     * Also the length of the IV prefix inside the combined key array, so changing it moves where
     * the AES key starts.
     */
    private static final int IV_LENGTH = 16;    // AES block size
    private static final int AES_BIT_LENGTH = 256;

    /**
     * Marks ciphertexts that carry their own IV; decrypt treats any text without it as made with
     * the key's fixed IV.
     */
    private static final String PREFIX = "{riv}";   // random IV marker

    /**
     * Shared by every method; withIV builds per-call parameters from it, so both directions use
     * the same mode and padding.
     */
    private static FipsAES.Parameters PARAMETERS = FipsAES.CBCwithPKCS7;

    /**
     * Encryption without any randomness
     * @param keyBytes the crypt key
     * @param textToEncrypt the text to crypt
     */
    public static String encryptQueryable(byte[] keyBytes, String textToEncrypt) {
        // Taking the IV from the key makes the output deterministic: the same key and text always
        // give the same string, so two values encrypted here can be compared directly.
        byte[] iv = Arrays.copyOfRange(keyBytes, 0, IV_LENGTH);
        byte[] keySlice = Arrays.copyOfRange(keyBytes, IV_LENGTH, keyBytes.length);
        final SymmetricSecretKey key = new SymmetricSecretKey(PARAMETERS, keySlice);
        try {
            return encrypt0(false, iv, key, textToEncrypt);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Encryption with randomly generated IV
     *
     * @param keyBytes the crypt key
     * @param textToEncrypt the text to crypt
     * @return encrypted text
     */
    public static String encrypt(byte[] keyBytes, String textToEncrypt) {
        // A fresh IV per call means repeated encryptions of the same text differ; the IV travels
        // with the ciphertext instead of coming from the key.
        byte[] iv = new byte[IV_LENGTH];
        SecureRandomUtils.nextBytes(iv);
        // Only the bytes after the first 16 form the AES key; a 48-byte array from generateKey
        // leaves 32 bytes, an AES-256 key.
        byte[] keySlice = Arrays.copyOfRange(keyBytes, IV_LENGTH, keyBytes.length);
        final SymmetricSecretKey key = new SymmetricSecretKey(PARAMETERS, keySlice);
        try {
            return encrypt0(true, iv, key, textToEncrypt);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Decryption, automatically select matching algorithm
     *
     * @param keyBytes the crypt key
     * @param textToDecrypt the text to decrypt
     * @return decrypted text
     */
    public static String decrypt(byte[] keyBytes, String textToDecrypt) {
        byte[] keySlice = Arrays.copyOfRange(keyBytes, IV_LENGTH, keyBytes.length);
        final SymmetricSecretKey key = new SymmetricSecretKey(PARAMETERS, keySlice);
        // The marker test runs on the raw text before decoding; unmarked text is taken as
        // encryptQueryable output.
        if (textToDecrypt.startsWith(PREFIX)) {
            return decryptNew(key, textToDecrypt.substring(PREFIX.length()));
        } else {
            byte[] iv = Arrays.copyOfRange(keyBytes, 0, IV_LENGTH);
            return decryptLegacy(iv, key, textToDecrypt);
        }
    }

    private static String decryptLegacy(byte[] iv, SymmetricSecretKey key, String textToDecrypt) {
        byte[] toDecrypt = Base64.decode(textToDecrypt);
        FipsSymmetricOperatorFactory<FipsAES.Parameters> fipsSymmetricFactory = new FipsAES.OperatorFactory();
        FipsInputDecryptor<FipsAES.Parameters> inputDecryptor = fipsSymmetricFactory.createInputDecryptor(key, PARAMETERS.withIV(iv));
        try {
            byte[] plain = decryptBytes(inputDecryptor, toDecrypt);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static String decryptNew(SymmetricSecretKey key, String textToDecrypt) {
        byte[] toDecrypt = Base64.decode(textToDecrypt);
        // The first 16 decoded bytes are the IV that encrypt0 wrote in front; the rest is the
        // ciphertext.
        byte[] iv = Arrays.copyOfRange(toDecrypt, 0, IV_LENGTH);

        FipsSymmetricOperatorFactory<FipsAES.Parameters> fipsSymmetricFactory = new FipsAES.OperatorFactory();
        FipsInputDecryptor<FipsAES.Parameters> inputDecryptor = fipsSymmetricFactory.createInputDecryptor(key, PARAMETERS.withIV(iv));

        byte[] toDecrypt0 = Arrays.copyOfRange(toDecrypt, IV_LENGTH, toDecrypt.length);
        try {
            byte[] plain = decryptBytes(inputDecryptor, toDecrypt0);

            return new String(plain, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static byte[] generateKey() {
        FipsSymmetricKeyGenerator<SymmetricSecretKey> keyGen = new FipsAES.KeyGenerator(AES_BIT_LENGTH, SecureRandomUtils.getSecureRandom());
        SymmetricSecretKey key = keyGen.generateKey();
        byte[] encodedKey = key.getKeyBytes();
        byte[] ivData = SecureRandomUtils.nextBytes(IV_LENGTH); // do not use 0!
        // The result is 16 + 32 = 48 bytes, IV first and key second, the layout the other methods
        // slice.
        byte[] bytes = new byte[IV_LENGTH + encodedKey.length];
        System.arraycopy(ivData, 0, bytes, 0, IV_LENGTH);
        System.arraycopy(encodedKey, 0, bytes, IV_LENGTH, encodedKey.length);
        return bytes;
    }

    /**
     * Drops the leading IV; a 48-byte array from generateKey yields the 32 key bytes.
     */
    public static byte[] trimIV(byte[] keyBytes) {
        return Arrays.copyOfRange(keyBytes, IV_LENGTH, keyBytes.length);
    }

    private static String encrypt0(boolean useRandomIV, byte[] iv, SymmetricSecretKey key, String textToEncrypt) throws IOException {
        FipsSymmetricOperatorFactory<FipsAES.Parameters> fipsSymmetricFactory = new FipsAES.OperatorFactory();
        FipsOutputEncryptor<FipsAES.Parameters> outputEncryptor = fipsSymmetricFactory.createOutputEncryptor(key, PARAMETERS.withIV(iv));

        byte[] toEncrypt = textToEncrypt.getBytes(StandardCharsets.UTF_8);

        byte[] output = encryptBytes(outputEncryptor, toEncrypt);

        // Only the ciphertext is encoded here, because decryption recovers this IV from the key.
        if (!useRandomIV) {
            return new String(Base64.encode(output));
        } else {
            // The IV is stored in clear before the ciphertext; a 5-byte text pads to one 16-byte
            // block, giving 32 bytes here before encoding.
            byte[] bytesAll = new byte[iv.length + output.length];
            System.arraycopy(iv, 0, bytesAll, 0 , iv.length);
            System.arraycopy(output, 0, bytesAll, iv.length, output.length);

            return PREFIX + new String(Base64.encode(bytesAll));
        }
    }

    private static byte[] encryptBytes(FipsOutputEncryptor<FipsAES.Parameters> outputEncryptor, byte[] plainText) throws IOException {
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();

        CipherOutputStream encOut = outputEncryptor.getEncryptingStream(bOut);

        encOut.update(plainText);
        // Closing writes the final block with its PKCS7 padding; without it the last block would
        // be missing from the output.
        encOut.close();

        return bOut.toByteArray();
    }

    private static byte[] decryptBytes(FipsInputDecryptor<FipsAES.Parameters> inputDecryptor, byte[] cipherText)
            throws IOException
    {
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();

        InputStream encIn = inputDecryptor.getDecryptingStream(new ByteArrayInputStream(cipherText));

        int ch;
        // Reads one byte at a time to end of stream; the decrypting stream removes the padding, so
        // the result has the plaintext's length.
        while ((ch = encIn.read()) >= 0)
        {
            bOut.write(ch);
        }

        return bOut.toByteArray();
    }

}
