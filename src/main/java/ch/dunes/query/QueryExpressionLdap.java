/*
 * Represents an LDAP query element built either from a ready query string, which toString returns,
 * or from a type mask with input text and an optional domain. Each form leaves the other's fields
 * at their defaults, so toString gives null for a mask-built expression.
 */
package ch.dunes.query;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * An LDAP query expression.
 */
public class QueryExpressionLdap extends QueryElement {

    private static final long serialVersionUID = 2L;

    public static final int NONE = 0x0;

    public static final int GROUP = 0x1;

    public static final int USER = 0x2;

    public static final int OU = 0x4;

    public static final int USERWITHOUTCOMPUTER = 0x5;

    public static final int DOMAIN = 0x8;

    /**
     * Type bits combine: USER_AND_GROUP is 0x3, DOMAIN_AND_OU is 0xC and CONTAINER is 0xD.
     */
    public static final int USER_AND_GROUP = GROUP | USER;

    public static final int DOMAIN_AND_OU = DOMAIN | OU;

    public static final int CONTAINER = DOMAIN | OU | GROUP;

    private String ldapQuery;

    /**
     * Stays empty only for the query-string constructor; the mask constructors replace it with the
     * given input.
     */
    private String inputText = "";

    private int mask;

    private String domain;

    /**
     * Leaves mask at NONE and domain null.
     */
    public QueryExpressionLdap(String q) {
        this.ldapQuery = q;
    }

    public QueryExpressionLdap(int type, String input, String domain) {
        this(type, input);
        this.domain = domain;
    }

    public QueryExpressionLdap(int type, String input) {
        this.mask = type;
        this.inputText = input;
    }

    public int getMask() {
        return this.mask;
    }

    public String getDomain() {
        return this.domain;
    }

    public String getInputText() {
        return this.inputText;
    }

    @Override
    public String toString() {
        return this.ldapQuery;
    }

    @Override
    public boolean equals(Object obj) {
        if (!super.equals(obj))
            return false;

        // The cast relies on super.equals having already accepted obj. domain takes no part, so
        // expressions differing only by domain are equal.
        QueryExpressionLdap rhs = (QueryExpressionLdap) obj;
        return new EqualsBuilder().append(this.ldapQuery, rhs.ldapQuery).append(this.inputText, rhs.inputText)
                .append(this.mask, rhs.mask).isEquals();
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, leaving domain out, so equal objects get equal
        // hashes.
        return new HashCodeBuilder().append(this.ldapQuery).append(this.inputText).append(this.mask).toHashCode();
    }
}
