package ch.dunes.crypto;

import java.security.Signature;

/**
 * Interface for an object that creates Signatures.
 */
public interface SignatureFactory {

    /**
     * JCA matches algorithm names case-insensitively, so this names the same algorithm as
     * SSLCertManager's uppercase constant.
     */
    String SIGNATURE_ALGORITHM_SHA256 = "SHA256withRSA";


    /**
     * Create a Signature.
     *
     * @param signatureAlgorithm algorithm
     * @return Signature
     */
    public Signature getSignature(final String signatureAlgorithm);
}
