/*
 * Serializable value object for one log entry: owner id, timestamp, severity, text and message
 * type. compareTo sorts entries chronologically and breaks ties by severity, type and text. equals
 * and hashCode compare the id as well, with equals matching the exact class only.
 */
package ch.dunes.log;

import java.io.Serializable;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Simple class holding all the infos needed for a log text.
 *
 */
public class ScriptingExecutionLog implements Comparable<ScriptingExecutionLog>, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Severities rise from DEBUG at -1 to ERROR at 2, so within one timestamp lower severities
     * sort first.
     */
    public static final int SEVERITY_DEBUG = -1;
    public static final int SEVERITY_INFO = 0;
    public static final int SEVERITY_WARNING = 1;
    public static final int SEVERITY_ERROR = 2;
    /**
     * Type stays 0, matching neither constant, when the no-argument or four-argument constructor
     * is used.
     */
    public static final int TYPE_SYSTEM = 1;
    public static final int TYPE_SERVER = 2;

    private long timestamp;
    private int severity;
    private String text;

    /**
     * Owner id; equals and hashCode use it, but compareTo does not.
     */
    private String id;

    private int type;

    /**
     * Leaves every field at its default: null text and id, and zero timestamp, severity and type,
     * where a severity of zero equals SEVERITY_INFO.
     */
    public ScriptingExecutionLog() {
        super();

    }

    public ScriptingExecutionLog(String ownerId, long when, int sev, String txt) {
        super();

        timestamp = when;
        severity = sev;
        text = txt;
        id = ownerId;
    }

    public ScriptingExecutionLog(String ownerId, long when, int sev, String txt, int messageType) {
        super();

        timestamp = when;
        severity = sev;
        text = txt;
        id = ownerId;
        type = messageType;
    }
    /**
     * @param timestamp The timestamp to set.
     */
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * @param severity The severity to set.
     */
    public void setSeverity(int severity) {
        this.severity = severity;
    }

    /**
     * @param text The text to set.
     */
    public void setText(String text) {
        this.text = text;
    }

    /**
     * @param id of call
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * @return Returns the severity.
     */
    public int getSeverity() {
        return severity;
    }
    /**
     * @return Returns the text.
     */
    public String getText() {
        return text;
    }
    /**
     * @return Returns the timestamp.
     */
    public long getTimestamp() {
        return timestamp;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /** Orders by timestamp, then severity, type and text. */
    @Override
    public int compareTo(ScriptingExecutionLog o) {
        // Timestamp decides first: 100 versus 200 gives a negative result whatever follows; with
        // equal timestamps, INFO (0) sorts before ERROR (2).
        int ret = Long.compare(timestamp, o.getTimestamp());
        if (ret != 0) {
            return ret;
        }

        ret = Integer.compare(severity, o.getSeverity());
        if (ret != 0) {
            return ret;
        }

        ret = Integer.compare(type, o.getType());
        if (ret != 0) {
            return ret;
        }

        // ObjectUtils.compare puts a null text before any non-null text.
        return ObjectUtils.compare(text, o.getText());
    }
    public String getId() {
        return id;
    }

    @Override
    public boolean equals(Object obj) {
      if (obj == null) {
          return false;
      }
      if (obj == this) {
          return true;
      }
      // Exact class check, so a subclass instance never equals a base-class instance.
      if (obj.getClass() != getClass()) {
          return false;
      }
      ScriptingExecutionLog other = (ScriptingExecutionLog) obj;
      if (this.timestamp != other.getTimestamp()) {
          return false;
      }
      if (this.severity != other.getSeverity()) {
          return false;
      }
      if (this.type != other.getType()) {
          return false;
      }
      return new EqualsBuilder().append(this.id, other.getId()).append(this.text, other.getText()).isEquals();
    }

    @Override
    public int hashCode() {
        // Hashes id, text, timestamp and type, all of which equals also compares, so equal objects
        // get equal hash codes.
        return new HashCodeBuilder().append(this.id).append(this.text).append(this.timestamp).append(this.type).toHashCode();
    }

}
