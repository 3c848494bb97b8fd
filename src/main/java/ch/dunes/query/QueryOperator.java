package ch.dunes.query;

/**
 * A query element that combines others with an operator.
 */
public abstract class QueryOperator extends QueryElement {

    private static final long serialVersionUID = 1L;

    /**
     * @return the operator text, for example "AND"
     */
    public abstract String getOperator();
}
