/*
 * Fixes the attribute names returned by ILdapFactory's tag getters and leaves every connection,
 * search and lookup method to subclasses, which may still override a name.
 */
package ch.dunes.login.ldap;

/**
 * Gives the plain LDAP attribute names.
 */
public abstract class AbstractLdapFactory implements ILdapFactory {

    @Override
    public String getCnTag() {
        return "cn";
    }

    @Override
    public String getDescriptionTag() {
        return "description";
    }

    @Override
    public String getUserIdTag() {
        return "uid";
    }

    @Override
    public String getUserNameTag() {
        return "displayName";
    }

    @Override
    public String getMailTag() {
        return "mail";
    }

    /**
     * LdapGroup.init reads this attribute to resolve parent groups.
     */
    @Override
    public String getMemberOfTag() {
        return "memberOf";
    }

    @Override
    public String getMemberAttrValueTag() {
        return "dn";
    }
}
