/*
 * Implements the LDAP factory contract with no directory behind it. Every overridden method throws
 * UnsupportedOperationException except getM_ldapSoftware, which returns the fixed name "Fake".
 * LdapUser's one-argument constructor attaches a new instance. A user built that way can hold its
 * DN and read fields already set on it, but any call that goes through the factory methods below
 * fails at once.
 */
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
 * Declares no fields of its own, so an instance carries no connection, URI or tenant state.
 */
public class LdapFactoryStub extends AbstractLdapFactory implements ILdapFactory {

    /**
     * LdapElement.getLdapUri calls this first, so for an element on this factory that method
     * throws instead of returning its two-entry array.
     */
    @Override
    public URI[] getLdapUri() {
        throw new UnsupportedOperationException("Not implemented yet!!!");
    }

    @Override
    public String getFormattedNamespace(String basePattern) {
        throw new UnsupportedOperationException("Not implemented yet!!!");
    }

    /**
     * LdapElement.reload delegates straight here, so reloading an element that uses this factory
     * always throws.
     */
    @Override
    public void reloadElement(LdapElement element) throws NamingException {
        throw new UnsupportedOperationException("Not implemented yet!!!");
    }

    @Override
    public DunesQueryResult searchElements(String tenantId, DunesQuery query) throws NamingException {
        throw new UnsupportedOperationException("Not implemented yet!!!");
    }

    /**
     * In LdapUser.init each memberOf value goes through this method. There the generic Exception
     * catch logs the UnsupportedOperationException per value and the loop moves on.
     */
    @Override
    public LdapElement findLdapElement(String tenantId, InitialLdapContext context, String fullName) throws NamingException {
        throw new UnsupportedOperationException("Not implemented yet!!!");
    }

    @Override
    public LdapElement findElement(String tenantId, String fullName) throws NamingException {
        throw new UnsupportedOperationException("Not implemented yet!!!");
    }

    @Override
    public LdapUser findUser(String tenantId, String fullName) throws NamingException {
        throw new UnsupportedOperationException("Not implemented yet!!!");
    }

    @Override
    public LdapGroup findGroup(String tenantId, String fullName) throws NamingException {
        throw new UnsupportedOperationException("Not implemented yet!!!");
    }

    /**
     * LdapUser's primary-group lookup ends here. In init this exception is caught by the generic
     * Exception handler and logged rather than propagated.
     */
    @Override
    public LdapGroup findGroupByObjectSID(String tenantId, String objectSid) throws NamingException {
        throw new UnsupportedOperationException("Not implemented yet!!!");
    }

    @Override
    public LdapUser loginUser(String tenantId, String username, char[] password) throws NamingException, LdapAuthenticationException {
        throw new UnsupportedOperationException("Not implemented yet!!!");
    }

    @Override
    public ILdapFactory connect() throws NamingException, LdapAuthenticationException {
        throw new UnsupportedOperationException("Not implemented yet!!!");
    }

    @Override
    public void disconnect() throws NamingException {
        throw new UnsupportedOperationException("Not implemented yet!!!");
    }

    @Override
    public LdapDomain getRootDomain(String tenantId) throws NamingException {
        throw new UnsupportedOperationException("Not implemented yet!!!");
    }

    @Override
    public Object getAttribute(LdapElement element, String key, InitialLdapContext context) throws NamingException {
        throw new UnsupportedOperationException("Not implemented yet!!!");
    }

    @Override
    public void setAttribute(LdapElement element, String key, Object value, InitialLdapContext context) throws NamingException {
        throw new UnsupportedOperationException("Not implemented yet!!!");
    }

    @Override
    public void invalidate() throws NamingException {
        throw new UnsupportedOperationException("Not implemented yet!!!");
    }

    @Override
    public boolean hasUsers() {
        throw new UnsupportedOperationException("Not implemented yet!!!");
    }

    @Override
    public int getRequestTimeout() {
        throw new UnsupportedOperationException("Not implemented yet!!!");
    }

    @Override
    public void setRequestTimeout(int requestTimeout) {
        throw new UnsupportedOperationException("Not implemented yet!!!");
    }

    @Override
    public ILdapFactory connect(Properties props) {
        throw new UnsupportedOperationException("Not implemented yet!!!");
    }

    /**
     * The one method that returns normally. "Fake" equals none of the three names LdapUser.init
     * compares against ignoring case, so init takes its branch that throws IllegalStateException.
     */
    @Override
    public String getM_ldapSoftware() {
        return "Fake";
    }

    @Override
    public Attributes getElementAttributes(String name) throws NamingException {
        throw new UnsupportedOperationException("Not implemented yet!!!");
    }

    @Override
    public DunesQueryResult searchElementsWithoutMembers(String tenantId, DunesQuery query) throws NamingException {
        throw new UnsupportedOperationException("Not implemented yet!!!");
    }

    @Override
    public List<String> getAvailableDomains(String tenantId) {
        throw new UnsupportedOperationException("Not implemented yet!!!");
    }

}
