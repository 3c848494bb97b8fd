package ch.dunes.util;

/**
 * Runtime exception used to communicate an authorization related problem.
 *
 */
public class NotAuthorizedRuntimeException extends RuntimeException {
    /** The serial version uid */
    private static final long serialVersionUID = 1L;

    /**
     * Constructs a new Dunes remote runtime exception with <code>null</code>
     * as its detail message.  The cause and stack trace are not initialized,
     * and may subsequently be initialized by a call to {@link #initCause}.
     * <p>
     */
    public NotAuthorizedRuntimeException() {
        super();
    }

    /**
     * Constructs a new NotAuthorizedRuntimeException with the specified detail message.
     *
     * @param  message the detail message (which is saved for later retrieval
     *         by the {@link #getMessage()} method).
     */
    public NotAuthorizedRuntimeException(String message) {
        super(message);
    }
    
    /**
     * Constructs a new NotAuthorizedRuntimeException with the specified detail message and
     * cause.  <p>Note that the detail message associated with
     * <code>cause</code> is <i>not</i> automatically incorporated in
     * this remote exception's detail message.
     *
     * @param  message 
     *            the detail message (which is saved for later retrieval
     *            by the {@link #getMessage()} method).
     * @param  cause 
     *            the cause (which is saved for later retrieval by the
     *            {@link #getCause()} method).  (A <tt>null</tt> value is
     *            permitted, and indicates that the cause is nonexistent or
     *            unknown.)
     */
    public NotAuthorizedRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
