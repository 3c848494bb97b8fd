package ch.dunes.login.ldap;

import ch.dunes.query.DunesQuery;
import ch.dunes.query.QueryExpressionLdap;

public final class LdapHelper {

    private LdapHelper() {
    }

    /**
     * The query for the groups whose member attribute holds the given value.
     */
    public static DunesQuery findGroupForUser(String memberValue) {
        return new DunesQuery(new QueryExpressionLdap("(member=" + memberValue + ")"));
    }
}
