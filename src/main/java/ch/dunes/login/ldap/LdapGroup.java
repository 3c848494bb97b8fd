/*
 * Keeps the groups an LDAP group directly belongs to, resolved by init from the memberOf attribute
 * through the factory. findAllGroups collects every group reachable upward into a DN-keyed table,
 * and subclassIsMemberOf asks each direct parent in turn, passing along the shared set of
 * processed elements.
 */
package ch.dunes.login.ldap;

import ch.dunes.log.IgnoredException;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.ldap.InitialLdapContext;

/**
 * Wrapper for an LDAP group, with the groups it is itself a member of.
 */
public class LdapGroup extends LdapElement {

    private static final long serialVersionUID = 1L;

    private final Collection<LdapGroup> m_groups = new Vector<>();

    public LdapGroup(String dn, ILdapFactory factory) {
        super(dn, factory);
    }

    /**
     * Fills the groups from the memberOf attribute; an entry that can't be resolved is left out.
     */
    @Override
    public void init(InitialLdapContext context, Attributes attributes) throws NamingException {
        // Cleared first so a repeated init replaces the previous list instead of appending
        // duplicates.
        m_groups.clear();
        Attribute att = attributes.get(this.getFactory().getMemberOfTag());
        if (att != null) {
            NamingEnumeration<?> myEnum = att.getAll();
            while (myEnum.hasMoreElements()) {
                Object fullName = myEnum.nextElement();
                try {
                    // An element found that is not an LdapGroup fails the cast with
                    // ClassCastException, which the catch drops like a lookup failure.
                    LdapGroup group = (LdapGroup) this.getFactory().findLdapElement(getTenantId(), context, fullName.toString());
                    if (group != null) {
                        m_groups.add(group);
                    }
                } catch (NamingException | RuntimeException e) {
                    IgnoredException.ignore(e);
                }
            }
        }
    }

    @Override
    public void validate(InitialLdapContext context, Attributes attributes) {
        // The groups stay as init found them.
    }

    void findAllGroups(Hashtable<String, LdapGroup> groups) {
        for (LdapGroup ldapGroup : m_groups) {
            // A DN already present is neither added nor descended into, which ends the recursion
            // on cycles: with A in B and B in A, starting from A adds B, then from B adds A, then
            // from A finds B present.
            if (groups.get(ldapGroup.getDn()) == null) {
                groups.put(ldapGroup.getDn(), ldapGroup);
                ldapGroup.findAllGroups(groups);
            }
        }
    }

    @Override
    protected boolean subclassIsMemberOf(LdapElement e, Set<LdapElement> alreadyProcessedElements) {
        for (LdapElement group : m_groups) {
            if (group.internalIsMemberOf(e, alreadyProcessedElements)) {
                return true;
            }
        }
        return false;
    }
}
