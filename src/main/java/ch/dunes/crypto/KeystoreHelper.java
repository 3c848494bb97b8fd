/*
 * Keeps a single certificate keystore file in sync and supplies X.509 helpers around it. Each add
 * call reads the whole store from the configured file with `loadDunesKeyStore`, inserts one
 * trusted certificate and writes the whole store back with `saveDunesKeyStore`, so the file is the
 * only state between calls. Both sides use the same password, read from the `ks.password` system
 * property when the class loads. Separate helpers compute colon-separated SHA-1 thumbprints, pull
 * one attribute out of a distinguished name, build subject principals with fixed organization and
 * country defaults, and write or read the subject-alternative-name extension with Bouncy Castle.
 */
package ch.dunes.crypto;

import ch.dunes.log.IgnoredException;
import ch.dunes.util.StringUtil;
import ch.dunes.util.VSOPathConstants;
import ch.dunes.util.network.IPHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.CertIOException;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeystoreHelper {
    private static final Logger LOGGER = LoggerFactory.getLogger(KeystoreHelper.class);
    private static final String X500PRINCIPAL_TEMPLATE = "CN=%s, OU=VMware, O=VMware, C=US";
    /**
     * Read once when the class loads; it falls back to a built-in default when `ks.password` is
     * unset, so later changes to the property have no effect here.
     */
    private static final char[] PASSPHRASE_JSSECACERTS = System.getProperty("ks.password", "changeme").toCharArray();


    /**
     * Hashes the DER encoding with SHA-1 and formats it through `hexIt`, giving 20 bytes and so 59
     * characters. If the digest is unavailable or the certificate cannot be encoded, it returns an
     * empty string instead of throwing.
     */
    public static String getThumbprint(final Certificate cert) {
        try {
            final MessageDigest md = MessageDigest.getInstance("SHA-1");
            final byte[] der = cert.getEncoded();
            md.update(der);
            final byte[] digest = md.digest();
            return hexIt(digest);
        } catch (final NoSuchAlgorithmException e) {
        } catch (final CertificateEncodingException e) {
        }
        return "";
    }

    /**
     * Returns null for a null array; otherwise each slot holds the matching certificate's
     * thumbprint, in the same order.
     */
    public static String[] getThumbprints(final X509Certificate[] certificates) {
        if (certificates == null) {
            return null;
        }

        final String[] res = new String[certificates.length];
        int i = 0;
        for (final X509Certificate cert : certificates) {
            res[i++] = getThumbprint(cert);
        }
        return res;
    }

    public static void addCertificateToDunesKeyStore(final Certificate cert)
            throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        addCertificateToDunesKeyStore(cert, null);
    }

    /**
     * Parses a single X.509 certificate from the file and imports it under a generated alias. It
     * reports any failure, including I/O and keystore errors, as false after logging it, and the
     * finally block closes the stream even when parsing fails.
     */
    public static boolean addCertificateToDunesKeyStor(final File file) {
        try {
            final FileInputStream certIs = new FileInputStream(file);
            try {
                final X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X509")
                        .generateCertificate(certIs);
                KeystoreHelper.addCertificateToDunesKeyStore(cert, null);
            } finally {
                certIs.close();
            }
            return true;
        } catch (final Exception e) {
            LOGGER.warn("Error saving Certificate.", e);
            return false;
        }
    }

    /**
     * Always loads a fresh copy of the store from disk and saves the whole store afterwards. With
     * an explicit alias, `setCertificateEntry` replaces a trusted-certificate entry that already
     * has that alias.
     */
    public static void addCertificateToDunesKeyStore(final Certificate cert, final String alias)
            throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        final KeyStore keyStore = loadDunesKeyStore();

        String newAlias = null;
        // With no alias given, a certificate already present under any alias is not added again,
        // and the method returns before saving.
        if (StringUtil.isBlank(alias)) {
            newAlias = keyStore.getCertificateAlias(cert);
            if (newAlias != null) {
                LOGGER.warn("Certificate[{}] is already imported under '{}' alias", getThumbprint(cert), newAlias);
                return;
            }
            newAlias = "ssl:_imported_";
            final String rootAlias = newAlias;
            int cnt = 1;
            // Probes suffixes until one is free; for example, if `ssl:_imported_` and
            // `ssl:_imported__1` are taken, the loop ends with `ssl:_imported__2`.
            while (keyStore.getCertificate(newAlias) != null) {
                newAlias = rootAlias + "_" + cnt;
                cnt++;
            }
        } else {
            newAlias = alias;
        }

        keyStore.setCertificateEntry(newAlias, cert);

        saveDunesKeyStore(keyStore);
    }

    /**
     * Writes each byte as two upper-case hex digits separated by colons, so {0x0A, 0xFF} becomes
     * "0A:FF". The `& 0xff` turns negative bytes into 0–255, and the leading '0' pads values below
     * 16. An empty array gives "".
     */
    public static String hexIt(final byte[] buf) {
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < buf.length; i++) {
            final int b = buf[i] & 0xff;
            if (i != 0) {
                sb.append(':');
            }
            if (b < 0x10) {
                sb.append('0');
            }
            sb.append(Integer.toHexString(b));
        }
        return sb.toString().toUpperCase();
    }

    public static KeyStore loadDunesKeyStore()
            throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        return loadKeyStore(VSOPathConstants.getKeystoreFile(), PASSPHRASE_JSSECACERTS);
    }

    /**
     * Uses the JVM's default keystore type. The stream is closed in finally whether or not `load`
     * succeeds, and an error while closing is ignored so that it cannot hide the load result.
     */
    public static KeyStore loadKeyStore(final String path, final char[] pass)
            throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        final KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        FileInputStream ksInputStream = null;
        try {
            ksInputStream = new FileInputStream(path);
            keyStore.load(ksInputStream, pass);
            return keyStore;
        } finally {
            if (ksInputStream != null) {
                try {
                    ksInputStream.close();
                } catch (final IOException ex) {
                    IgnoredException.ignore(ex);
                }
            }
        }
    }

    /**
     * Returns the first value of `attribute` in a comma-separated DN, or "( EMPTY )" when the DN
     * is null or has no such attribute. The lookup is a plain substring search.
     */
    public static String getFromDN(final String dn, final String attribute) {
        final String empty = "( EMPTY )";
        if (dn == null) {
            return empty;
        }

        final String search = attribute + '=';
        final int dnPos = dn.indexOf(search);
        // At least one character must follow '='; "CN=" at the very end of the DN yields the empty
        // marker.
        if (dnPos >= 0 && dn.length() >= dnPos + search.length() + 1) {
            // A quoted value runs to the next quote and may contain commas: in `CN="a,b",O=c` the
            // CN is `a,b`. If the closing quote is missing, everything after the opening quote is
            // returned.
            if (dn.charAt(dnPos + search.length()) == '"') {
                final int dnPosEnd = dn.indexOf("\"", dnPos + search.length() + 1);
                if (dnPosEnd < 0) {
                    return dn.substring(dnPos + search.length() + 1);
                }
                return dn.substring(dnPos + search.length() + 1, dnPosEnd);
            } else {
                // An unquoted value ends at the next comma or at the end of the string: in
                // `CN=host,OU=x` the CN is `host`.
                final int dnPosEnd = dn.indexOf(',', dnPos + search.length());
                if (dnPosEnd < 0) {
                    return dn.substring(dnPos + search.length());
                }
                return dn.substring(dnPos + search.length(), dnPosEnd);
            }
        } else {
            return empty;
        }
    }

    /**
     * `getName()` gives the RFC 2253 form, comma-separated with no spaces, which is the format
     * `getFromDN` splits.
     */
    public static String getFromIssuerDN(final X509Certificate cert, final String attribute) {
        return getFromDN(cert.getIssuerX500Principal().getName(), attribute);
    }

    public static String getFromSubjectDN(final X509Certificate cert, final String attribute) {
        return getFromDN(cert.getSubjectX500Principal().getName(), attribute);
    }

    public static X500Principal createX500Principal(){
        return new X500Principal(String.format(X500PRINCIPAL_TEMPLATE, IPHelper.getPublicHostname()));
    }

    /**
     * An empty or null hostname falls back to the machine's public hostname; otherwise the CN is
     * the given name with the fixed organization fields.
     */
    public static X500Principal createX500Principal(final String hostname){
        X500Principal result;
        if (StringUtils.isEmpty(hostname)) {
            result = createX500Principal();
        } else {
            result = new X500Principal(String.format(X500PRINCIPAL_TEMPLATE, hostname));
        }
        return result;
    }

    public static X500Principal createX500PrincipalFromEntry(CertificateEntry entry) throws IllegalArgumentException {
        String dn = generateDistinguishedName(entry);
        return new X500Principal(dn);
    }

    /**
     * A null entry is replaced by an empty one, so every attribute then takes its default.
     * Attributes come out in the order CN, OU, O, C, and values are inserted exactly as given.
     */
    private static String generateDistinguishedName(CertificateEntry entry) throws IllegalArgumentException{
        if(entry == null){
            entry = new CertificateEntry();
        }
        String dn = "";
        dn = appendToDistinguishedName(dn, "CN", entry.getCommonName() != null?entry.getCommonName():IPHelper.getPublicHostname());
        dn = appendToDistinguishedName(dn, "OU", entry.getOrganizationalUnit() != null?entry.getOrganizationalUnit():"VMware");
        dn = appendToDistinguishedName(dn, "O", entry.getOrganization() != null?entry.getOrganization():"VMware");
        dn = appendToDistinguishedName(dn, "C", entry.getCountryCode() != null?entry.getCountryCode():"US");
        return dn;
    }

    /**
     * A blank value drops that attribute from the DN instead of falling back to a default. A CN of
     * "" therefore yields "OU=…,O=…,C=…" with no CN at all.
     */
    private static String appendToDistinguishedName(String dn, String qualifier, String value){
        if(StringUtils.isBlank(qualifier) || StringUtils.isBlank(value)){
            return dn;
        }
        else{
            String appended = qualifier + "=" + value;
            if(StringUtils.isBlank(dn))
                return appended;
            else return dn + "," + appended;
        }
    }

    public static String[] getSSLAlternativeDomainNames() {
        return IPHelper.getExternalHostnames();
    }

    public static String[] getSSLAlternativeIPAddresses() {
        return IPHelper.getExternalIPAddresses();
    }

    /**
     * Adds one non-critical subject-alternative-name extension that lists the external hostnames
     * first and then the external IP addresses.
     */
    public static X509v3CertificateBuilder fillSSLAlternativeNames(X509v3CertificateBuilder certGen) throws CertIOException {
        ASN1EncodableVector alternativeNames = new ASN1EncodableVector();
        String[] domainNames = getSSLAlternativeDomainNames();
        for (String domainName : domainNames) {
            alternativeNames.add(new GeneralName(GeneralName.dNSName, domainName));
        }
        String[] ipAddresses = getSSLAlternativeIPAddresses();
        // Each IP address is added twice: once as a DNS-name entry here, and once as an IP-address
        // entry in the next loop.
        for (String ip : ipAddresses) {
            alternativeNames.add(new GeneralName(GeneralName.dNSName, ip));
        }
        for (String ip : ipAddresses) {
            alternativeNames.add(new GeneralName(GeneralName.iPAddress, ip));
        }
        return certGen.addExtension(Extension.subjectAlternativeName, false, GeneralNames.getInstance(new DERSequence(alternativeNames)));
    }

    /**
     * Decodes an extension value as returned by `X509Certificate.getExtensionValue`, an OCTET
     * STRING that wraps the DER of the GeneralNames sequence. Null gives an empty list. Any
     * decoding error, or an unknown tag, is rethrown as `CertificateParsingException`.
     */
    public static Collection getAlternativeName(byte[] extVal) throws CertificateParsingException{
        Collection names = new ArrayList();
        if (extVal == null)
        {
            return Collections.emptyList();
        }
        try
        {
            // The first parse removes the OCTET STRING wrapper; the second parses the SEQUENCE of
            // GeneralName inside it.
            byte[]                   extnValue = ASN1OctetString.getInstance(ASN1Primitive.fromByteArray(extVal)).getOctets();

            Enumeration               it = ASN1Sequence.getInstance(ASN1Primitive.fromByteArray(extnValue)).getObjects();
            while (it.hasMoreElements())
            {
                GeneralName genName = GeneralName.getInstance(it.nextElement());
                List list = new ArrayList();
                // Each name becomes a two-element list [tag number, value]. The value is a String
                // for DNS, email, URI and directory names, an OID string for registered IDs, raw
                // bytes for IP addresses and an ASN.1 object for the other kinds.
                list.add(genName.getTagNo());

                switch (genName.getTagNo())
                {
                    case GeneralName.otherName:
                    case GeneralName.x400Address:
                    case GeneralName.ediPartyName:
                        list.add(genName.getName().toASN1Primitive());
                        break;
                    case GeneralName.directoryName:
                        list.add(X500Name.getInstance(genName.getName()).toString());
                        break;
                    case GeneralName.dNSName:
                    case GeneralName.rfc822Name:
                    case GeneralName.uniformResourceIdentifier:
                        list.add(genName.getName().toString());
                        break;
                    case GeneralName.registeredID:
                        list.add(ASN1ObjectIdentifier.getInstance(genName.getName()).getId());
                        break;
                    case GeneralName.iPAddress:
                        list.add(ASN1OctetString.getInstance(genName.getName()).getOctets());
                        break;
                    default:
                        // This IOException is caught below and comes out as a
                        // `CertificateParsingException` that carries the same message.
                        throw new IOException("Bad tag number: " + genName.getTagNo());
                }
                names.add(list);
            }
        }
        catch (Exception e)
        {
            throw new CertificateParsingException(e.getMessage(), e);
        }

        return Collections.unmodifiableCollection(names);
    }

    /**
     * Opens the file for overwrite, not append, so it is truncated before `store` writes. A
     * failure partway through can therefore leave a partial file, and errors while closing are
     * ignored.
     */
    public static void saveKeystore(String ksName, char[] ksPassword, KeyStore keyStore) throws FileNotFoundException, KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
        FileOutputStream ksFileStream = null;
        try {
            ksFileStream = new FileOutputStream(ksName, false);
            keyStore.store(ksFileStream, ksPassword);
            ksFileStream.flush();
        } finally {
            if (ksFileStream != null) {
                try {
                    ksFileStream.close();
                } catch (final IOException e) {
                    IgnoredException.ignore(e);
                }
            }
        }
    }

    /**
     * Writes to the same file and uses the same password that `loadDunesKeyStore` reads with, so a
     * load followed by a save round-trips.
     */
    public static void saveDunesKeyStore(final KeyStore keyStore)
            throws FileNotFoundException, KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
        saveKeystore(VSOPathConstants.getKeystoreFile(), PASSPHRASE_JSSECACERTS, keyStore);
    }
}
