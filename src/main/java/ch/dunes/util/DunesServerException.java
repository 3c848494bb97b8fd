package ch.dunes.util;

/**
 * Checked server exception carrying a message, an optional cause
 * and an optional error code.
 */
public class DunesServerException extends Exception {
    
    public static final String WORKFLOW_RUN_WITH_ID_S_ALREADY_EXISTS = "Workflow run with id: %s already exists!";
    public static final int ERROR_UNKNOWN = -1;
    public static final int ERROR_NOT_SERVER_EDITION = 10;
    public static final int ERROR_OPERATION_NOT_ALLOWED = 20;
    public static final int ERROR_ID_CONFLICT = 30;
    public static final int JS_TYPE_ERROR = 40;

    /** The serial version uid */
    private static final long serialVersionUID = 3L;
    
    /** The error code of this exception. */
    private int m_errorCode = ERROR_UNKNOWN;

    /**
     * Constructs a new Dunes remote exception with <code>null</code>
     * as its detail message.  The cause and stack trace are not initialized,
     * and may subsequently be initialized by a call to {@link #initCause}.
     * <p>
     */
    public DunesServerException( ){
        super();
    }

    /**
     * Constructs a new DunesServerException with the specified detail message.
     *
     * @param  message the detail message (which is saved for later retrieval
     *         by the {@link #getMessage()} method).
     */
    public DunesServerException(String message) {
        super(message);
    }


    /**
     * Constructs a new DunesServerException with the specified error code
     * and detail message.
     *
     * @param  errorCode the error code of the exception.
     * @param  message the detail message (which is saved for later retrieval
     *         by the {@link #getMessage()} method).
     */
    public DunesServerException(int errorCode, String message) {
        super(message);
        m_errorCode = errorCode;
    }
    /**
     * Constructs a new DunesServerException with the specified detail message and
     * cause.  <p>Note that the detail message associated with
     * <code>cause</code> is <i>not</i> automatically incorporated in
     * this remote exception's detail message.
     *
     * @param  message the detail message (which is saved for later retrieval
     *         by the {@link #getMessage()} method).
     * @param  cause the cause (which is saved for later retrieval by the
     *         {@link #getCause()} method).  (A <tt>null</tt> value is
     *         permitted, and indicates that the cause is nonexistent or
     *         unknown.)
     */
    public DunesServerException(String message, Throwable cause) {
        super(message, cause);
    }


    /**
     * Constructs a new DunesServerException with the specified detail message and
     * cause.  <p>Note that the detail message associated with
     * <code>cause</code> is <i>not</i> automatically incorporated in
     * this remote exception's detail message.
     *
     * @param  errorCode the error code of the exception.
     * @param  message the detail message (which is saved for later retrieval
     *         by the {@link #getMessage()} method).
     * @param  cause the cause (which is saved for later retrieval by the
     *         {@link #getCause()} method).  (A <tt>null</tt> value is
     *         permitted, and indicates that the cause is nonexistent or
     *         unknown.)
     */
    public DunesServerException(int errorCode, String message, Throwable cause) {
        super(message, cause);
        m_errorCode = errorCode;
    }


    /**
     * Constructs a new DunesServerException with the specified cause and a
     * detail message of <tt>(cause==null ? null : cause.toString())</tt>
     * (which typically contains the class and detail message of
     * <tt>cause</tt>).
     *
     */
    public DunesServerException(Throwable cause) {
        super(cause);
    }
 
    /**
     * Returns the error code.
     * @return the error code.
     */
    public int getErrorCode() {
        return m_errorCode;
    }
}
