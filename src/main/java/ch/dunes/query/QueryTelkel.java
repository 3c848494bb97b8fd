/*
 * Wraps a single expression string as a query element; toString returns it unchanged, and equality
 * and hashing depend on it alone.
 */
package ch.dunes.query;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * A Telkel query element.
 */

public class QueryTelkel extends QueryElement {
    private static final long serialVersionUID = 1L;

    private String expression;

    public QueryTelkel(String e) {
        this.expression = e;
    }

    @Override
    public String toString() {
        return this.expression;
    }

    @Override
    public boolean equals(Object obj) {
        if (!super.equals(obj))
            return false;

        // The cast relies on super.equals having accepted obj first; two elements whose
        // expressions are both null are equal.
        QueryTelkel rhs = (QueryTelkel) obj;
        return new EqualsBuilder().append(this.expression, rhs.expression).isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(this.expression).toHashCode();
    }
}
