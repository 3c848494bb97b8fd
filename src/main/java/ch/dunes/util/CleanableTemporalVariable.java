package ch.dunes.util;

public abstract class CleanableTemporalVariable<T> extends TemporalVariable<T> {

    /**
     * Creates a variable that will refresh its value if expired.
     * The callback that provides new variable needs the current variable that will be updated.
     * @param timeout time to live for the variable, after the timeout a refresh will occur
     */
    public CleanableTemporalVariable(final long timeout) {
        super(timeout);
    }
 
    /**
     * Gets this variable, if the variable is empty or expired (longer ago than the timeout), updates it.
     */
    @Override
    public synchronized T get() {
        if(isEmpty() || isExpired()) {
            // Assign the output of newValue function to current variable
            final T t_ = newValue(t);
            if (t_ != null) {
                t = t_;
            }
            lastNewValueReturnedAt = System.currentTimeMillis();
        }
        return t;
    }

    @Deprecated
    @Override
    public T newValue() {
        throw new RuntimeException("This method does not allows cleanup of the resource and should be avoided!");
    }

    /**
     * Requests a new value of this variable because of timeout.
     * @param currentValue current value of the object to eventually be modified
     * @return the value of the variable
     */
    protected abstract T newValue(T currentValue);
}
