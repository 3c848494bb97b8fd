package ch.dunes.login.ldap;

import javax.naming.directory.Attributes;
import javax.naming.ldap.InitialLdapContext;

/**
 * The root domain of a directory.
 */
public class LdapDomain extends LdapElement {

    private static final long serialVersionUID = 1L;

    public LdapDomain(String dn, ILdapFactory factory) {
        super(dn, factory);
    }

    @Override
    public void init(InitialLdapContext context, Attributes attributes) {
        // Nothing to read beyond the common name and info.
    }

    @Override
    public void validate(InitialLdapContext context, Attributes attributes) {
        // Nothing to refresh.
    }
}
