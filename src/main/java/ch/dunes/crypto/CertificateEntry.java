/*
 * Mutable holder for the subject attributes and signature algorithm of a certificate to generate;
 * nothing is validated, and every field is null until its setter runs.
 */
package ch.dunes.crypto;

/**
 * Subject and signature algorithm of a certificate to generate. A null field takes
 * KeystoreHelper's default.
 */
public class CertificateEntry {

    private String commonName;
    /**
     * Values are kept exactly as set, blanks included; KeystoreHelperTest shows that a blank
     * organizational unit such as " " is left out of the subject built from the entry.
     */
    private String organizationalUnit;
    private String organization;
    private String countryCode;
    private String signatureAlgorithm;

    public String getCommonName() {
        return commonName;
    }

    public void setCommonName(String commonName) {
        this.commonName = commonName;
    }

    public String getOrganizationalUnit() {
        return organizationalUnit;
    }

    public void setOrganizationalUnit(String organizationalUnit) {
        this.organizationalUnit = organizationalUnit;
    }

    public String getOrganization() {
        return organization;
    }

    public void setOrganization(String organization) {
        this.organization = organization;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getSignatureAlgorithm() {
        return signatureAlgorithm;
    }

    public void setSignatureAlgorithm(String signatureAlgorithm) {
        this.signatureAlgorithm = signatureAlgorithm;
    }
}
