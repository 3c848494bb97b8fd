package ch.dunes.util;

/**
 * A value that is computed again by newValue once it is older than the timeout.
 */
public abstract class TemporalVariable<T> {

    private final long timeout;

    protected T t;

    protected long lastNewValueReturnedAt;

    /**
     * @param timeout time to live of a value, in milliseconds
     */
    public TemporalVariable(final long timeout) {
        this.timeout = timeout;
    }

    protected boolean isEmpty() {
        return t == null;
    }

    protected boolean isExpired() {
        return System.currentTimeMillis() - lastNewValueReturnedAt > timeout;
    }

    public synchronized T get() {
        if (isEmpty() || isExpired()) {
            t = newValue();
            lastNewValueReturnedAt = System.currentTimeMillis();
        }
        return t;
    }

    public abstract T newValue();
}
