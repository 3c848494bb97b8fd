/*
 * Checked, message-only exception; ILdapFactory's loginUser and connect declare it.
 */
package ch.dunes.login.ldap;

/**
 * The directory refused the credentials.
 */
public class LdapAuthenticationException extends Exception {

    private static final long serialVersionUID = 1L;

    public LdapAuthenticationException(String message) {
        super(message);
    }
}
