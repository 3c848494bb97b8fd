/*
 * Holds a query's root element, fixed at construction and serialized with it; LdapHelper wraps an
 * LDAP filter expression in one.
 */
package ch.dunes.query;

import java.io.Serializable;

/**
 * A query, given by its root element.
 */
public class DunesQuery implements Serializable {

    private static final long serialVersionUID = 1L;

    private final QueryElement queryElement;

    public DunesQuery(QueryElement queryElement) {
        this.queryElement = queryElement;
    }

    public QueryElement getQueryElement() {
        return queryElement;
    }
}
