/*
 * Checks equality and hashing of query elements and a few query value types. LDAP and Telkel
 * expressions compare by class and content, and binary operators compare by operator class and by
 * their pair of operands in either order. DunesQueryResult is checked for when it reports a
 * partial result, and OrderBy for keeping its clauses in order in a read-only list.
 */
package ch.dunes.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class QueryTest {

    /**
     * A minimal concrete binary operator that only supplies its operator text.
     */
    static class And extends QueryBinaryOperator {
        And(QueryElement left, QueryElement right) {
            super(left, right);
        }

        @Override
        public String getOperator() {
            return "AND";
        }
    }

    /**
     * Or extends And, so the inequality check below shows that equality tells subclasses apart and
     * does not accept any instance of And.
     */
    static class Or extends And {
        Or(QueryElement left, QueryElement right) {
            super(left, right);
        }

        @Override
        public String getOperator() {
            return "OR";
        }
    }

    @Test
    void expressionsCompareByTheirContent() {
        assertEquals("(cn=a)", new QueryExpressionLdap("(cn=a)").toString());
        assertEquals(new QueryExpressionLdap("(cn=a)"), new QueryExpressionLdap("(cn=a)"));
        assertNotEquals(new QueryExpressionLdap("(cn=a)"), new QueryExpressionLdap("(cn=b)"));
        // USER expressions with the same name and different third arguments are expected to be
        // equal, while the same name under USER and GROUP is not.
        assertEquals(new QueryExpressionLdap(QueryExpressionLdap.USER, "bob", "x"), new QueryExpressionLdap(QueryExpressionLdap.USER, "bob", "y"));
        assertNotEquals(new QueryExpressionLdap(QueryExpressionLdap.USER, "bob"), new QueryExpressionLdap(QueryExpressionLdap.GROUP, "bob"));
        assertEquals(new QueryTelkel("x > 1"), new QueryTelkel("x > 1"));
        assertNotEquals(new QueryTelkel("x > 1"), new QueryTelkel("x > 2"));
        // The same text in different expression classes is not equal.
        assertNotEquals(new QueryTelkel("(cn=a)"), new QueryExpressionLdap("(cn=a)"));
        assertFalse(new QueryTelkel("x").equals(null));
    }

    @Test
    void binaryOperatorsIgnoreOperandOrder() {
        QueryElement a = new QueryTelkel("a");
        QueryElement b = new QueryExpressionLdap("(cn=b)");
        And ab = new And(a, b);
        And ba = new And(b, a);
        // toString wraps the operands in parentheses with the operator text between them.
        assertEquals("(a AND (cn=b))", ab.toString());
        // Operand order is ignored for both equals and hashCode, which lets a set built with ab
        // find ba.
        assertEquals(ab, ba);
        assertEquals(ab.hashCode(), ba.hashCode());
        assertTrue(Set.of(ab).contains(ba));
        assertNotEquals(ab, new And(a, a));
        assertNotEquals(ab, new Or(a, b));
    }

    @Test
    void partialResults() {
        // With one item, a second argument of -1 or 2 marks the result partial; the one-argument
        // form over a full list does not.
        assertTrue(new DunesQueryResult(List.of("a"), -1).isPartialResult());
        assertTrue(new DunesQueryResult(List.of("a"), 2).isPartialResult());
        assertFalse(new DunesQueryResult(List.of("a", "b")).isPartialResult());
    }

    @Test
    void orderByKeepsOrderAndIsReadOnly() {
        OrderByClause first = new OrderByClause();
        OrderByClause second = new OrderByClause();
        OrderBy orderBy = new OrderBy(first, second);
        // getClauses keeps the constructor order, and adding to the list it returns throws
        // UnsupportedOperationException.
        assertEquals(List.of(first, second), orderBy.getClauses());
        assertThrows(UnsupportedOperationException.class, () -> orderBy.getClauses().add(first));
    }
}
