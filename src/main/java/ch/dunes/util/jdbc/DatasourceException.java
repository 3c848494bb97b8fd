package ch.dunes.util.jdbc;

/**
 * A connection to the data source could not be had.
 */
public class DatasourceException extends Exception {

    private static final long serialVersionUID = 1L;

    public DatasourceException(Throwable cause) {
        super(cause);
    }
}
