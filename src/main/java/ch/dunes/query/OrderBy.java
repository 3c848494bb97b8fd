/*
 * Holds the sort clauses of a query in the order passed to the constructor and exposes them only
 * as a read-only view.
 */
package ch.dunes.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OrderBy implements Serializable {
    private static final long serialVersionUID = 1L;
    private List<OrderByClause> clauses = new ArrayList<OrderByClause>();

    /**
     * Called with no arguments it yields an empty ordering of size 0.
     */
    public OrderBy(OrderByClause... clause) {
        for (OrderByClause c : clause) {
            clauses.add(c);
        }
    }

    public int size() {
        return clauses.size();
    }

    public List<OrderByClause> getClauses() {
        return Collections.unmodifiableList(clauses);
    }
}
