/*
 * Static, non-instantiable wrappers over the JDK's basic Base64 encoder and decoder; decoding
 * malformed input throws IllegalArgumentException.
 */
package ch.dunes.login;

/**
 * Standard Base64, as java.util.Base64 gives it.
 */
public final class Base64 {

    private Base64() {
    }

    public static byte[] encode(byte[] data) {
        return java.util.Base64.getEncoder().encode(data);
    }

    public static byte[] decode(String data) {
        return java.util.Base64.getDecoder().decode(data);
    }
}
