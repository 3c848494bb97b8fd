/*
 * Wraps one directory user. It keeps name, id, mail and login fields read either from LDAP
 * attributes or from a Properties object, together with the user's direct groups, and answers
 * login-name and membership checks. init runs from LdapElement.initElement after cn and
 * description are set. It rereads the basic fields, then rebuilds the direct groups in a way that
 * depends on the directory software the factory reports. validate only rereads the basic fields.
 * Group membership is followed transitively in two places: getAllGroups collects groups by DN, and
 * isMemberOf walks them with a visited set, so groups seen before are not revisited.
 */
package ch.dunes.login.ldap;

import ch.dunes.log.IgnoredException;
import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryResult;

import java.io.Serializable;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.ldap.InitialLdapContext;

/**
 * Wrapper for an LDAP user.
 *
 */
public class LdapUser extends LdapElement implements Serializable {
    private static final long serialVersionUID = 4L;

    /**
     * Filled from userPrincipalName, the same attribute as m_userPrincipalName.
     * isMatchingLoginName compares both case-sensitively.
     */
    private String m_ldapLoginName = null;
    /**
     * Read from the factory's user-id tag. In init it falls back to the common name when missing;
     * initWithProperties has no such fallback.
     */
    private String m_id = null;
    private String m_userPrincipalName = null;
    /**
     * Falls back to m_id on both loading paths, so it is null only when the id is null too.
     */
    private String m_displayName = null;
    private String m_sn;
    private String m_givenName;

    /**
     * Direct groups only. init calls clear and add on whatever collection is held here, including
     * one passed to the four-argument constructor, so that collection must be non-null and
     * modifiable.
     */
    private Collection<LdapGroup> m_groups = new Vector<>();
    /**
     * Null means getAllGroups builds the transitive set anew on each call. init resets it to null
     * even if a constructor supplied it.
     */
    private Collection<LdapGroup> m_allGroups;
    private String m_email;
    /**
     * Both this and m_objectSID are set only on the Active Directory branch of init. m_objectSID
     * holds the text form produced by getSIDAsString.
     */
    private String m_primaryGroupID = null;
    private String m_objectSID = null;

    /**
     * Public constructor. Build a LdapUser using his distinguished name.
     *
     * @param dn The distinguished name.
     */
    public LdapUser(String dn) {
        // The attached LdapFactoryStub throws on lookups, so this user should not be passed to
        // init, reload or getLdapUri.
        this(dn, new LdapFactoryStub());
    }

    /**
     * This constructor is for internal use.
     *
     * @param dn      the distinguished name.
     * @param factory the LDAP factory.
     */
    public LdapUser(String dn, ILdapFactory factory) {
        super(dn, factory);
    }

    /**
     * Public constructor. Build a LdapUser using his distinguished name and a list of his groups.
     *
     * @param dn        The distinguished name.
     * @param groups    The Collection of his groups.
     * @param allGroups The collection of all the user's groups.
     */
    public LdapUser(String dn, ILdapFactory factory, Collection<LdapGroup> groups, Collection<LdapGroup> allGroups) {
        super(dn, factory);
        // Stored by reference, not copied; later addGroup calls and init's clear act on the
        // caller's collection.
        m_groups = groups;
        m_allGroups = allGroups;
    }

    /**
     * Converts a binary SID into its String representation.
     *
     * @param  aSID  the SID as a byte array
     * @return the SID as String representation
     */
    public static String getSIDAsString(final byte[] aSID) {
        // Layout read: byte 0 is the revision and byte 1 the sub-authority count. Bytes 2 to 7 are
        // a 48-bit big-endian authority, followed by count 32-bit little-endian sub-authorities
        // from byte 8. Example: {1,1,0,0,0,0,0,5,32,0,0,0} gives "S-1-5-32".
        final StringBuilder strSID = new StringBuilder("S-");
        strSID.append(aSID[0]).append('-');
        final StringBuilder tmpBuff = new StringBuilder();
        // parse int48 (6 bytes)
        for (int t = 2; t <= 7; t++) {
            // Masking with 0xFF reads bytes above 127 as unsigned before they are turned into hex.
            final String hexString = Integer.toHexString(aSID[t] & 0xFF);
            tmpBuff.append(hexString);
        }
        strSID.append(Long.parseLong(tmpBuff.toString(), 16));

        // The array must hold at least 8 + 4 * count bytes, or the loop throws
        // ArrayIndexOutOfBoundsException.
        final int count = aSID[1];
        for (int i = 0; i < count; i++) {
            // parse int32
            final int currSubAuthOffset = i * 4;
            tmpBuff.setLength(0);
            // Reads offsets from highest to lowest, so a little-endian sub-authority becomes a
            // big-endian hex string. For example, bytes 20 00 00 00 become "00000020", which
            // parses to 32.
            tmpBuff.append(String.format("%02X%02X%02X%02X", aSID[11 + currSubAuthOffset] & 0xFF, aSID[10 + currSubAuthOffset] & 0xFF, aSID[9 + currSubAuthOffset] & 0xFF, aSID[8 + currSubAuthOffset] & 0xFF));
            strSID.append('-').append(Long.parseLong(tmpBuff.toString(), 16));
        }
        return strSID.toString();
    }

    /**
     * Init the object using the attributes.
     *
     * @param context    the given context.
     * @param attributes the attributes to look for.
     */
    @Override
    public void init(InitialLdapContext context, Attributes attributes) throws NamingException {
        // The group list is rebuilt from scratch and the cached all-groups set is dropped, so a
        // second init keeps nothing from an earlier load.
        initBasicAttributes(attributes);
        m_groups.clear();
        m_allGroups = null;

        if (this.getFactory() != null) {
            // The software name is matched ignoring case. Any name other than Active Directory,
            // OpenLdap or Embedded LDAP ends in IllegalStateException.
            if (this.getFactory().getM_ldapSoftware().equalsIgnoreCase("Active Directory")) {
                m_primaryGroupID = this.getStringAttribute(attributes, "primarygroupid");
                // objectsid must be present and hold a byte[]; otherwise this line throws before
                // any group is read.
                m_objectSID = getSIDAsString((byte[]) attributes.get("objectsid").get());
                if (m_primaryGroupID != null && m_objectSID != null) {
                    try {
                        // Any failure in the primary-group lookup is logged and does not stop the
                        // memberOf pass below.
                        LdapGroup group = retrieveActiveDirectoryPrimaryGroup(m_primaryGroupID, m_objectSID);
                        if (group != null) {
                            m_groups.add(group);
                        }
                    } catch (NamingException e) {
                        log.warn("LDAP Warning : " + e, e);
                    } catch (Exception e) {
                        if (log.isDebugEnabled()) {
                            log.error("LDAP Error : " + e, e);
                        } else {
                            log.error("LDAP Error : " + e);
                        }
                    }
                }
                // Each memberOf value is resolved and cast to LdapGroup. A NamingException for one
                // value is dropped silently, and other exceptions, a failed cast included, are
                // logged, so one bad value never ends the loop.
                Attribute att = attributes.get(this.getFactory().getMemberOfTag());
                if (att != null) {
                    NamingEnumeration<?> myEnum = att.getAll();
                    while (myEnum.hasMoreElements()) {
                        Object fullName = myEnum.nextElement();
                        try {

                            LdapGroup group = (LdapGroup) this.getFactory().findLdapElement(getTenantId(), context, fullName.toString());
                            if (group != null) {
                                m_groups.add(group);
                            }
                        } catch (NamingException e) { //NOSONAR

                        } catch (Exception e) {
                            if (log.isDebugEnabled()) {
                                log.error("LDAP Error : " + e, e);
                            } else {
                                log.error("LDAP Error : " + e);
                            }
                        }
                    }
                }
            } else if (this.getFactory().getM_ldapSoftware().equalsIgnoreCase("OpenLdap") || this.getFactory().getM_ldapSoftware().equalsIgnoreCase("Embedded LDAP")) {
                // These two directory types resolve memberOf like Active Directory does, then also
                // search for groups that list the user. Vector.add does not check for repeats, so
                // a group found both ways can appear twice in m_groups; getAllGroups keys by DN
                // and holds it once.
                Attribute att = attributes.get(this.getFactory().getMemberOfTag());
                if (att != null) {
                    NamingEnumeration<?> myEnum = att.getAll();
                    while (myEnum.hasMoreElements()) {
                        Object fullName = myEnum.nextElement();
                        try {

                            LdapGroup group = (LdapGroup) this.getFactory().findLdapElement(getTenantId(), context, fullName.toString());
                            if (group != null) {
                                m_groups.add(group);
                            }
                        } catch (NamingException e) {
                            IgnoredException.ignore(e);
                        } catch (Exception e) {
                            if (log.isDebugEnabled()) {
                                log.error("LDAP Error : " + e, e);
                            } else {
                                log.error("LDAP Error : " + e);
                            }
                        }
                    }
                }
                // Unlike the memberOf loop above, an exception from this search propagates out of
                // init.
                DunesQuery q = LdapHelper.findGroupForUser(getMemberAttributeValue(attributes));
                DunesQueryResult groups = this.getFactory().searchElements(getTenantId(), q);
                Iterator<?> iter = groups.getElements().iterator();
                while (iter.hasNext()) {
                    LdapGroup group = (LdapGroup) iter.next();
                    m_groups.add(group);
                }

            } else {
                throw new IllegalStateException("LDAP type not set");
            }
        }
    }

    /**
     * Initialize the basic (first level) attributes.
     *
     * @param attributes the attributes set.
     * @throws NamingException when init failed.
     */
    private void initBasicAttributes(Attributes attributes) throws NamingException {
        m_sn = this.getStringAttribute(attributes, "sn");
        m_givenName = this.getStringAttribute(attributes, "givenName");
        // Login name and principal name are both read from userPrincipalName.
        m_ldapLoginName = this.getStringAttribute(attributes, "userPrincipalName");
        m_userPrincipalName = this.getStringAttribute(attributes, "userPrincipalName");
        m_id = this.getStringAttribute(attributes, this.getFactory().getUserIdTag());

        if (m_id == null) {
            // The common name is already set here because initElement and validateElement both
            // assign it before calling init or validate.
            m_id = this.getCommonName();
        }
        m_displayName = this.getStringAttribute(attributes, this.getFactory().getUserNameTag());
        if (m_displayName == null) {
            m_displayName = m_id;
        }
        m_email = this.getStringAttribute(attributes, this.getFactory().getMailTag());
    }

    @Override
    /**
     * {@inheritDoc}
     */
    public void validate(InitialLdapContext context, Attributes attributes) throws NamingException {
        // Only the basic fields are reread; the direct groups from the last init stay as they
        // were.
        initBasicAttributes(attributes);
    }

    /**
     * Return the attribute value based on the attribute name in the LDAP factory.
     *
     * @param attributes the set of all attributes.
     * @return null if we cannot find the attribute value.
     * @throws NamingException if the attribute cannot be found.
     */
    private String getMemberAttributeValue(Attributes attributes) throws NamingException {
        // "dn" is matched ignoring case and means the element's own DN rather than an attribute
        // named dn.
        if (this.getFactory().getMemberAttrValueTag().equalsIgnoreCase("dn")) {
            return getDistinguishedName();
        }
        return getStringAttribute(attributes, this.getFactory().getMemberAttrValueTag());
    }

    @Override
    /**
     * {@inheritDoc}
     */
    public void initWithProperties(Properties prop) {
        // The super call sets cn, info and tenant id first. Here the display name comes from the
        // fixed key displayName rather than the factory's user-name tag, and groups are left
        // untouched.
        super.initWithProperties(prop);
        m_sn = prop.getProperty("sn");
        m_givenName = prop.getProperty("givenName");
        m_ldapLoginName = prop.getProperty("userPrincipalName");
        m_id = prop.getProperty(this.getFactory().getUserIdTag());
        m_email = prop.getProperty(this.getFactory().getMailTag());
        m_displayName = prop.getProperty("displayName");
        if (m_displayName == null) {
            m_displayName = m_id;
        }
        m_userPrincipalName = prop.getProperty("userPrincipalName");
    }

    /**
     * Add a new group to the user.
     *
     * @param grp the new group.
     */
    public void addGroup(LdapGroup grp) {
        m_groups.add(grp);
    }

    /**
     * Return the display name.
     *
     * @return the display name.
     */
    public String getDisplayName() {
        return m_displayName;
    }

    /**
     * @return The name or id used for Ldap Login
     */
    public String getLdapLoginName() {
        return m_ldapLoginName;
    }

    /**
     * @return This user id.
     */
    public String getId() {
        return m_id;
    }

    public String getUserPrincipalName() {
        return m_userPrincipalName;
    }

    /**
     * Return a representation of the user as a id.
     *
     * @return the representation of the user as a string.
     */
    public String getIdString() {
        return "ldap:" + this.getDistinguishedName();
    }

    @Override
    public String toString() {
        return "LDAP-USER-['" + getCommonName() + "'] - " + this.getDistinguishedName();
    }

    @SuppressWarnings("PMD.AvoidReassigningParameters")
    public boolean isMatchingLoginName(String username) {
        // A full DN matches ignoring case before any prefix is stripped. username must be
        // non-null, or the indexOf below throws.
        if (this.getDistinguishedName().equalsIgnoreCase(username)) {
            return true;
        }

        // Keeps only the text after the first backslash, so "domain\bob" is compared as "bob".
        int index = username.indexOf('\\');
        if (index != -1) {
            username = username.substring(index + 1);
        }

        if (this.getLdapLoginName() != null && this.getLdapLoginName().equals(username)) {
            return true;
        }
        // Only the id is compared ignoring case; the login and principal names must match exactly.
        if (this.getId() != null && this.getId().equalsIgnoreCase(username)) {
            return true;
        }
        if (this.getUserPrincipalName() != null && this.getUserPrincipalName().equals(username)) {
            return true;
        }
        return false;
    }

    public String getAtomicalUserName() {
        if (this.getId() != null) {
            return this.getId();
        }
        if (this.getUserPrincipalName() != null) {
            String base = this.getUserPrincipalName();
            String atomic = base;
            int atIndex = base.indexOf('@');
            if (atIndex != -1) {
                atomic = base.substring(0, atIndex);
            }
            return atomic;
        }
        return null;
    }

    public Collection<LdapGroup> getGroups() {
        return m_groups;
    }

    public String getGivenName() {
        return m_givenName;
    }

    public String getSN() {
        return m_sn;
    }

    @Override
    protected boolean subclassIsMemberOf(LdapElement e, Set<LdapElement> alreadyProcessedElements) {
        // Passes the same visited set into each direct group, so a group reachable by two paths,
        // or a membership cycle, is checked once. Returns true at the first hit.
        for (LdapElement group : this.getGroups()) {
            if (group.internalIsMemberOf(e, alreadyProcessedElements)) {
                return true;
            }
        }
        return false;
    }

    public String getEmailAddress() {
        return m_email;
    }

    public Collection<LdapGroup> getAllGroups() {
        // when the collection was already set when creating the LdapUser,
        // return the collection from member field.
        if (m_allGroups != null) {
            return m_allGroups;
        }

        // otherwise, construct the collection from the groups using findAllGroups
        Hashtable<String, LdapGroup> result = new Hashtable<>();
        // Builds a fresh DN-keyed map on each call, so the result reflects the current groups and
        // holds each DN once.
        findAllGroups(result);
        return result.values();
    }

    void findAllGroups(Hashtable<String, LdapGroup> groups) {
        Collection<LdapGroup> localGroups = getGroups();
        // A null map makes this a no-op.
        if (groups != null) {
            for (LdapGroup ldapGroup : localGroups) {
                // A group is stored and recursed into only the first time its DN appears, which
                // also stops recursion around membership cycles.
                if (groups.get(ldapGroup.getDn()) == null) {
                    groups.put(ldapGroup.getDn(), ldapGroup);
                    ldapGroup.findAllGroups(groups);
                }
            }
        }
    }

    private LdapGroup retrieveActiveDirectoryPrimaryGroup(String primaryGroupID, String userSID) throws NamingException {
        // Replaces the text after the user SID's last dash with the primary group id. For example,
        // "S-1-5-21-1-2-3-1105" with "513" gives "S-1-5-21-1-2-3-513".
        String primaryGroupSID = userSID.substring(0, userSID.lastIndexOf("-") + 1) + primaryGroupID;
        return this.getFactory().findGroupByObjectSID(getTenantId(), primaryGroupSID);
    }

}
