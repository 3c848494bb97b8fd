package ch.dunes.query;

import java.io.Serializable;

/**
 * One clause of an OrderBy.
 */
public class OrderByClause implements Serializable {

    private static final long serialVersionUID = 1L;
}
