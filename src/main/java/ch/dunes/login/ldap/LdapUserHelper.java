package ch.dunes.login.ldap;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;

public final class LdapUserHelper {

    private LdapUserHelper() {
    }

    /**
     * DN equality that agrees with LdapElement.hashCode: parsed names are compared as LdapNames
     * (case and spacing aside), others as strings.
     */
    public static boolean areTwoLdapElementsSame(String dn1, String dn2) {
        if (dn1 == null || dn2 == null) {
            return dn1 == dn2;
        }
        try {
            return new LdapName(dn1).equals(new LdapName(dn2));
        } catch (InvalidNameException e) {
            return dn1.equals(dn2);
        }
    }
}
