package ch.dunes.login.ldap;

import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryResult;

import java.net.URI;
import java.util.List;
import java.util.Properties;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.ldap.InitialLdapContext;

/**
 * Access to an LDAP directory, handed in by the library's caller. LDAP elements read their
 * attribute names and look up related elements through it.
 */
public interface ILdapFactory {

    URI[] getLdapUri();

    String getFormattedNamespace(String basePattern);

    void reloadElement(LdapElement element) throws NamingException;

    DunesQueryResult searchElements(String tenantId, DunesQuery query) throws NamingException;

    LdapElement findLdapElement(String tenantId, InitialLdapContext context, String fullName) throws NamingException;

    LdapElement findElement(String tenantId, String fullName) throws NamingException;

    LdapUser findUser(String tenantId, String fullName) throws NamingException;

    LdapGroup findGroup(String tenantId, String fullName) throws NamingException;

    LdapGroup findGroupByObjectSID(String tenantId, String objectSid) throws NamingException;

    LdapUser loginUser(String tenantId, String username, char[] password) throws NamingException, LdapAuthenticationException;

    ILdapFactory connect() throws NamingException, LdapAuthenticationException;

    void disconnect() throws NamingException;

    LdapDomain getRootDomain(String tenantId) throws NamingException;

    Object getAttribute(LdapElement element, String key, InitialLdapContext context) throws NamingException;

    void setAttribute(LdapElement element, String key, Object value, InitialLdapContext context) throws NamingException;

    void invalidate() throws NamingException;

    boolean hasUsers();

    int getRequestTimeout();

    void setRequestTimeout(int requestTimeout);

    ILdapFactory connect(Properties props);

    /**
     * @return the directory software: "Active Directory", "OpenLdap" or "Embedded LDAP"
     */
    String getM_ldapSoftware();

    Attributes getElementAttributes(String name) throws NamingException;

    DunesQueryResult searchElementsWithoutMembers(String tenantId, DunesQuery query) throws NamingException;

    List<String> getAvailableDomains(String tenantId);

    String getCnTag();

    String getDescriptionTag();

    String getUserIdTag();

    String getUserNameTag();

    String getMailTag();

    String getMemberOfTag();

    /**
     * @return the attribute whose value a group's member attribute holds, or "dn" for the full DN
     */
    String getMemberAttrValueTag();
}
