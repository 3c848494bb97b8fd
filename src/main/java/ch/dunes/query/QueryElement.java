package ch.dunes.query;

import java.io.Serializable;

/**
 * Base of the parts of a query. Subclasses call super.equals before they compare their own
 * fields.
 */
public abstract class QueryElement implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * True for a non-null object of the same concrete class.
     */
    @Override
    public boolean equals(Object obj) {
        return obj != null && obj.getClass() == getClass();
    }

    @Override
    public int hashCode() {
        return getClass().hashCode();
    }
}
