/*
 * Declares the operations a key store manager offers: finding its own certificate and name,
 * testing whether a certificate is present or trusted, decrypting a stream into an output stream,
 * rebuilding a secret key from raw bytes for an algorithm, creating a SignatureFactory, and
 * looking up certificates by subject principal or by an OID string. Apart from decryptFromConsumer
 * and readSecretKey, every method declares KeyStoreException.
 */
package ch.dunes.crypto;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.util.List;

import javax.crypto.SecretKey;
import javax.security.auth.x500.X500Principal;

public interface IKeystoreManager {

	String getSelfName() throws KeyStoreException;
	
	boolean isSelfCertificate(X509Certificate x509certificate) throws KeyStoreException;
	
	boolean hasCertificate(X509Certificate x509certificate) throws KeyStoreException;
	
	boolean isTrusted(Certificate x509certificate) throws KeyStoreException;
	
	void decryptFromConsumer(InputStream inputStream,  OutputStream outputStream) throws KeyStoreManagerException;
	
	SecretKey readSecretKey(byte[] data, String algorithm) throws NoSuchAlgorithmException, InvalidKeyException, InvalidKeySpecException;
	
	SignatureFactory createSignatureFactory() throws KeyStoreException;
	
	/**
	 * Returns a single certificate for the principal, whereas the next method returns a List of
	 * every certificate with that principal.
	 */
	X509Certificate getCertificateWithName(X500Principal x500Principal) throws KeyStoreException;

	List<X509Certificate> getAllCertificatesWithName(X500Principal x500Principal) throws KeyStoreException;
	
	/**
	 * Takes the OID as a String and returns an array, unlike the List-returning lookup by
	 * principal.
	 */
	X509Certificate[] getAllImportedCertificates(String oid) throws KeyStoreException;

	X509Certificate getSelfCertificate() throws KeyStoreException;
}
