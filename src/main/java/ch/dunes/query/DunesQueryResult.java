/*
 * Holds one page of query results together with the total number of matches, so callers can tell
 * whether more exist. Elements live in one final list that add, remove and setElements lock on; a
 * totalCount of -1 marks an unknown total. lastObject and maxResultCount are plain carried values
 * that this class itself never reads.
 */
package ch.dunes.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DunesQueryResult implements Serializable {

    private static final long serialVersionUID = 2L;

    private long totalCount;

    /**
     * Stays -1 until setMaxResultCount is called.
     */
    private int maxResultCount = -1;

    private final List elements = new ArrayList();

    private Object lastObject;

    public DunesQueryResult() {

    }

    public DunesQueryResult(List elements) {
        // Sets totalCount to the list's size, so isPartialResult is false for such a result.
        this(elements, elements.size());
    }

    public DunesQueryResult(List elements, long totalCount) {
        this.setElements(elements);
        this.setTotalCount(totalCount);
    }

    public void addElement(Serializable element) {
        synchronized (elements) {
            elements.add(element);
        }
    }

    public void removeElement(Serializable element) {
        synchronized (elements) {
            elements.remove(element);
        }
    }

    public long getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(long totalCount) {
        this.totalCount = totalCount;
    }

    public void setMaxResultCount(int maxResultCount) {
        this.maxResultCount = maxResultCount;
    }

    public int getMaxResultCount() {
        return maxResultCount;
    }

    /**
     * Returns the internal list, not a copy, so changes made through it show here and do not take
     * the lock.
     */
    public List getElements() {
        return this.elements;
    }

    public void setElements(List elements) {
        // Copies the given list's contents instead of keeping its reference. The equality check
        // also covers being handed the internal list itself, which clear would otherwise empty
        // before addAll.
        synchronized (this.elements) {
            if (this.elements.equals(elements)) {
                return;
            }
            this.elements.clear();
            this.elements.addAll(elements);
        }
    }

    public boolean isPartialResult() {
        // An unknown total counts as partial; otherwise e.g. totalCount 50 with 20 elements gives
        // true, and 20 with 20 gives false.
        if (this.totalCount == -1L) {
            return true;
        }

        return this.totalCount > this.elements.size();
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("<DunesQueryResult ");
        sb.append("results='");
        Iterator iter = this.elements.iterator();
        while (iter.hasNext()) {
            Object e = iter.next();
            // Every element, the last included, is followed by a comma and a space.
            sb.append(e.toString() + ", ");
        }
        sb.append("' >");
        return sb.toString();
    }

    public Object getLastObject() {
        return lastObject;
    }

    public void setLastObject(Object lastObject) {
        this.lastObject = lastObject;
    }
}
