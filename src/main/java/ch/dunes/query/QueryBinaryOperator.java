package ch.dunes.query;

import java.util.Objects;

import org.apache.commons.lang3.builder.EqualsBuilder;

/**
 * An operator with two operands. The operator text comes from getOperator.
 */
public abstract class QueryBinaryOperator extends QueryOperator {
    private static final long serialVersionUID = 1L;
    private QueryElement leftElement;
    private QueryElement rightElement;

    /**
     * Creates a query binary operator.
     * 
     * @param aLeftElt
     *            the left element.
     * @param aRightElt
     *            the right element.
     */
    public QueryBinaryOperator(QueryElement aLeftElt, QueryElement aRightElt) {
        leftElement = aLeftElt;
        rightElement = aRightElt;
    }

    /**
     * Gets the left query element.
     * 
     * @return a query element.
     */
    public QueryElement getLeftQueryElement() {
        return leftElement;
    }

    /**
     * Sets the left query element.
     * 
     * @param aQueryElement
     *            the query element to set.
     */
    public void setLeftQueryElement(QueryElement aQueryElement) {
        this.leftElement = aQueryElement;
    }

    /**
     * Gets the right query element.
     * 
     * @return a query element.
     */
    public QueryElement getRightQueryElement() {
        return rightElement;
    }

    /**
     * Sets the right query element.
     * 
     * @param aQueryElement
     *            the query element to set.
     */
    public void setRightQueryElement(QueryElement aQueryElement) {
        this.rightElement = aQueryElement;
    }

    @Override
    public String toString() {
        // Produces "(left op right)", for example operands a and b give "(a op b)". Both operands
        // must be non-null here.
        return "(" + leftElement.toString() + " " + getOperator() + " " + rightElement.toString() + ")";
    }

    @Override
    public boolean equals(Object obj) {
        if (!super.equals(obj))
            return false;

        QueryBinaryOperator rhs = (QueryBinaryOperator) obj;
        // Once super.equals has passed, the operands match in either order, so (a, b) equals (b,
        // a).
        return new EqualsBuilder().append(this.leftElement, rhs.leftElement).append(this.rightElement, rhs.rightElement)
                .isEquals()
                || new EqualsBuilder().append(this.rightElement, rhs.leftElement)
                        .append(this.leftElement, rhs.rightElement).isEquals();
    }

    /**
     * Independent of the operands' order, as equals is.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(this.leftElement) + Objects.hashCode(this.rightElement);
    }
}
