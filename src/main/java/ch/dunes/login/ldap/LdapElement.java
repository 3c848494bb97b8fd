package ch.dunes.login.ldap;

import ch.dunes.log.IgnoredException;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A generic LDAP element - present only for implementing type safe elements
 * derived from LdapElement.
 *
 */
@SuppressWarnings("PMD.AbstractNaming")
public abstract class LdapElement implements Serializable {

    /**
     * Logger.
     */
    protected static final Logger log = LoggerFactory.getLogger(LdapElement.class);

    private static final boolean DEBUG = false;
    private static final long serialVersionUID = 2L;

    /**
     * Not serialized, so a deserialized element has a null factory; reload, getLdapUri,
     * initElement and validateElement all dereference it.
     */
    private transient ILdapFactory m_factory;

    private final String m_distinguishedName;
    private String m_cnName = null;
    protected String m_info = null;
    private String tenantId;
    /**
     * Zero means "not computed yet", so a DN whose hash really is zero is recomputed on every
     * call. Caching is sound because the DN field is final.
     */
    private int cachedHashCode;

    /**
     * The default constructor.
     *
     * @param dn the distinguish name.
     */
    public LdapElement(String dn) {
        m_distinguishedName = dn;
    }

    /**
     * This constructor is used for the actual implementation.
     *
     * @param dn      the distinguish name.
     * @param factory the given LDAP factory.
     */
    public LdapElement(String dn, ILdapFactory factory) {
        m_distinguishedName = dn;
        m_factory = factory;
    }

    /**
     * Initialize the (sub) object using the given attributes.
     *
     * @param context    the current context.
     * @param attributes the given set.
     * @throws NamingException when a naming error happens.
     */
    public abstract void init(InitialLdapContext context, Attributes attributes) throws NamingException;

    /**
     * Refresh the (sub)object using the given attributes.
     * <p/>
     * At this level, the other objects can be refreshed.
     *
     * @param context    the current context.
     * @param attributes the given set.
     * @throws NamingException when a naming error happens.
     */
    public abstract void validate(InitialLdapContext context, Attributes attributes) throws NamingException;

    /**
     * Return the value of an attribute
     *
     * @param attributes the given attributes.
     * @param value      the name of the attribute.
     * @return the string value of the value or null if not found.
     * @throws NamingException the naming exception
     */
    protected String getStringAttribute(Attributes attributes, String value) throws NamingException {
        // Only the first value of a multi-valued attribute is returned.
        Attribute att = attributes.get(value);
        if (att != null) {
            return att.get().toString();
        }
        return null;
    }

    private void dumpAttributes(Attributes attributes) throws NamingException {
        System.out.println("********* " + getDistinguishedName() + " ***************"); //NOSONAR : If logging is added, remove this.
        NamingEnumeration<?> aIter = attributes.getAll();
        while (aIter != null && aIter.hasMore()) {
            BasicAttribute at = (BasicAttribute) aIter.nextElement();
            System.out.println("\t" + at); //NOSONAR : If logging is added, remove this.
        }
        System.out.println("****************************************************"); //NOSONAR : If logging is added, remove this.
    }

    /**
     * Return the LDAP factory.
     *
     * @return the current LDAP factory.
     */
    public ILdapFactory getFactory() {
        return m_factory;
    }

    /**
     * Return the distinguished name.
     *
     * @return the distinguished name.
     */
    public String getDn() {
        return m_distinguishedName;
    }

    /**
     * Return the distinguished name.
     *
     * @return the distinguished name.
     */
    public String getDistinguishedName() {
        return m_distinguishedName;
    }

    /**
     * Reload the element.
     *
     * @throws NamingException if reloading the element fails
     */
    @SuppressWarnings("PMD.AvoidThrowingRawExceptionTypes")
    public void reload() throws NamingException {
        this.getFactory().reloadElement(this);
    }

    /**
     * Returns the tenant id of the user.
     *
     * @return The tenant id.
     */
    public String getTenantId() {
        return tenantId;
    }

    /**
     * Return the ldap URI as an array of URIs.
     *
     * @return an array of two URIs; entries stay null if an error happens.
     */
    @SuppressWarnings("PMD.AvoidCatchingThrowable")
    public URI[] getLdapUri() {
        // The result always has two slots. Missing factory URIs leave later slots null, and extra
        // ones are ignored.
        URI[] uri = this.getFactory().getLdapUri();
        URI[] newUri = null;
        try {
            newUri = new URI[2];
            for (int i = 0; i < newUri.length && i < uri.length; i++) {
                newUri[i] = new URI(uri[i].getScheme(), uri[i].getUserInfo(), uri[i].getHost(), uri[i].getPort(), "/" + this.getDistinguishedName(), null, null);
            }
        } catch (URISyntaxException e) {
            // A syntax error stops the loop, so this slot and the ones after it stay null.
            IgnoredException.ignore(e);
        }
        return newUri;
    }


    void initElement(InitialLdapContext context, Attributes attrs, Name name, boolean valid) throws NamingException {
        // The common name must be set before the subclass init runs, because subclasses may fall
        // back to getCommonName().
        m_cnName = this.getStringAttribute(attrs, getFactory().getCnTag());
        if (m_cnName == null) {
            m_cnName = this.getAttributeFromName(m_distinguishedName, this.getFactory().getCnTag());
        }
        m_info = this.getStringAttribute(attrs, getFactory().getDescriptionTag());

        // Subclass init runs last so it sees the common name and info already filled in.
        init(context, attrs);
    }

    void validateElement(InitialLdapContext context, Attributes attrs, Name name, boolean valid) throws NamingException {
        // This repeats initElement's first steps so that validate sees a refreshed common name.
        m_cnName = this.getStringAttribute(attrs, getFactory().getCnTag());
        if (m_cnName == null) {
            m_cnName = this.getAttributeFromName(m_distinguishedName, this.getFactory().getCnTag());
        }
        m_info = this.getStringAttribute(attrs, getFactory().getDescriptionTag());
        validate(context, attrs);
    }

    /**
     * Return the value corresponding to the given attributeName from the given name.
     *
     * @param name          the given name from which we want to extract the value.
     * @param attributeName the name of the 'field' to search.
     * @return null if the value cannot be extracted
     */
    protected String getAttributeFromName(String name, String attributeName) {
        String result = null;
        if (name != null) {
            // indexOf returns -1 when the tag is absent, giving startIndex ==
            // attributeName.length(), which the next check rejects. For "cn=Bob,ou=x" and "cn",
            // startIndex = 0+1+2 = 3.
            int startIndex = name.indexOf(attributeName + "=") + 1 + attributeName.length();
            if (startIndex > attributeName.length()) {
                int endIndex = name.indexOf(",", startIndex);
                // A value with no comma after it runs to the end of the name, e.g. "ou=x,cn=Bob"
                // gives "Bob".
                if (endIndex > -1) {
                    result = name.substring(startIndex, endIndex);
                } else {
                    result = name.substring(startIndex);
                }
            }
        }
        return result;
    }

    /**
     * Init the given object using the given properties.
     *
     * @param prop the properties.
     */
    @SuppressWarnings("PMD.EmptyMethodInAbstractClassShouldBeAbstract")
    protected void initWithProperties(Properties prop) {
        // Absent keys overwrite the fields with null.
        m_cnName = prop.getProperty(getFactory().getCnTag());
        m_info = prop.getProperty(getFactory().getDescriptionTag());
        // This is the only place the tenant id is set.
        tenantId = prop.getProperty(":tenantId");
    }

    /**
     * Return the common name.
     *
     * @return the common name or null if an error occurs.
     */
    public String getCommonName() {
        return m_cnName;
    }

    /**
     * Return the info as a string.
     *
     * @return the info for the given object.
     */
    public String getDisplayInfo() {
        return m_info;
    }

    /**
     * Test the equality of two ldap entries
     *
     * @param other the other entry.
     * @return true if they have the same distinguished
     * name and false otherwise.
     */
    public boolean same(LdapElement other) {
        if (other != null) {

            // A null other always gives false; otherwise DN equality is decided entirely by the
            // helper.
            return LdapUserHelper.areTwoLdapElementsSame(this.getDistinguishedName(), other.getDistinguishedName());
        }
        return false;
    }

    /**
     * Test if the object is member of the group.
     *
     * @param grp the group
     * @return true if the object is a member of the group.
     * @deprecated use isMemberOf instead
     */
    @Deprecated
    public boolean isMemberOfGroup(LdapGroup grp) {
        return isMemberOf(grp);
    }

    @Override
    public boolean equals(Object obj) {
        // The check is on LdapElement, not the concrete class, so elements of different subclasses
        // with the same DN compare equal.
        if (!(obj instanceof LdapElement)) {
            return false;
        }
        return this.same((LdapElement) obj);
    }

    @Override
    @SuppressWarnings("PMD.AvoidCatchingThrowable")
    public int hashCode() {
        if (cachedHashCode != 0) {
            return cachedHashCode;
        }
        String dn = getDistinguishedName();
        if (dn != null) {
            try {
                // Hashing the parsed LdapName rather than the raw string lets DNs that LdapName
                // treats as equal share a hash.
                LdapName ldapName = new LdapName(dn);
                cachedHashCode = ldapName.hashCode();
            } catch (InvalidNameException e) {
                log.trace("Failed to parse LDAP name of an element: " + dn, e);
                // An unparsable DN falls back to the plain string hash.
                cachedHashCode = dn.hashCode();
            }
        }
        return cachedHashCode;
    }

    public boolean isMemberOf(LdapElement e) {
        if (e == null) {
            return false;
        }
        // Each query gets a fresh visited set, so results never depend on earlier calls.
        return internalIsMemberOf(e, new HashSet<>());
    }

    protected boolean internalIsMemberOf(LdapElement e, Set<LdapElement> alreadyProcessedElements) {
        // The visited set relies on equals/hashCode, so two objects with the same DN count as one
        // visit. Returning false on revisit ends cycles in group graphs.
        if (alreadyProcessedElements.contains(this)) {
            // We already processed this group.
            return false;
        }
        alreadyProcessedElements.add(this);

        // An element counts as a member of itself.
        if (this.same(e)) {
            return true;
        }

        return this.subclassIsMemberOf(e, alreadyProcessedElements);
    }

    @SuppressWarnings("checkstyle:unusedparameter")
    protected boolean subclassIsMemberOf(LdapElement e, Set<LdapElement> alreadyProcessedElements) {
        return false;
    }
}
