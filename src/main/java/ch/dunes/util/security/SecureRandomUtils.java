/*
 * Shares one SecureRandom, created when the class loads, among all callers; the helpers fill
 * either a given array or a new one.
 */
package ch.dunes.util.security;

import java.security.SecureRandom;

/**
 * One shared SecureRandom.
 */
public final class SecureRandomUtils {

    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    private SecureRandomUtils() {
    }

    public static SecureRandom getSecureRandom() {
        return SECURE_RANDOM;
    }

    public static void nextBytes(byte[] bytes) {
        SECURE_RANDOM.nextBytes(bytes);
    }

    /**
     * Zero gives an empty array; a negative length throws NegativeArraySizeException.
     */
    public static byte[] nextBytes(int length) {
        final byte[] bytes = new byte[length];
        nextBytes(bytes);
        return bytes;
    }
}
