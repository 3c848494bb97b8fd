/*
 * Checks how ScriptingExecutionLog entries sort, compare and hash, and which syslog codes
 * SyslogLevelCodeMapper gives for Log4j levels.
 */
package ch.dunes.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.Level;
import org.junit.jupiter.api.Test;

class LogTest {

    @Test
    void logsSortByTimeSeverityTypeAndText() {
        // Sort keys by the test name are time, then severity, then type, then text. Trace: "first"
        // leads with time 1 although it is an error; among time 2, debug comes before info, the
        // system entry before the server entries, and text "a" before "b".
        ScriptingExecutionLog first = new ScriptingExecutionLog("id", 1, ScriptingExecutionLog.SEVERITY_ERROR, "z");
        ScriptingExecutionLog debug = new ScriptingExecutionLog("id", 2, ScriptingExecutionLog.SEVERITY_DEBUG, "z");
        ScriptingExecutionLog system = new ScriptingExecutionLog("id", 2, ScriptingExecutionLog.SEVERITY_INFO, "z", ScriptingExecutionLog.TYPE_SYSTEM);
        ScriptingExecutionLog textA = new ScriptingExecutionLog("id", 2, ScriptingExecutionLog.SEVERITY_INFO, "a", ScriptingExecutionLog.TYPE_SERVER);
        ScriptingExecutionLog textB = new ScriptingExecutionLog("id", 2, ScriptingExecutionLog.SEVERITY_INFO, "b", ScriptingExecutionLog.TYPE_SERVER);
        List<ScriptingExecutionLog> logs = new ArrayList<>(List.of(textB, system, first, textA, debug));
        Collections.sort(logs);
        assertEquals(List.of(first, debug, system, textA, textB), logs);

        // Entries with the same fields are equal and hash alike; changing only the severity is
        // enough to make them unequal.
        ScriptingExecutionLog copy = new ScriptingExecutionLog("id", 2, ScriptingExecutionLog.SEVERITY_INFO, "a", ScriptingExecutionLog.TYPE_SERVER);
        assertEquals(textA, copy);
        assertEquals(textA.hashCode(), copy.hashCode());
        assertNotEquals(textA, new ScriptingExecutionLog("id", 2, ScriptingExecutionLog.SEVERITY_WARNING, "a", ScriptingExecutionLog.TYPE_SERVER));
    }

    @Test
    void syslogCodes() {
        // Log4j ERROR, WARN, INFO and DEBUG map to syslog severities 3, 4, 6 and 7. A custom level
        // at 350, which has no mapping, gives 0.
        assertEquals(3, SyslogLevelCodeMapper.getSyslogEquivalent(Level.ERROR));
        assertEquals(4, SyslogLevelCodeMapper.getSyslogEquivalent(Level.WARN));
        assertEquals(6, SyslogLevelCodeMapper.getSyslogEquivalent(Level.INFO));
        assertEquals(7, SyslogLevelCodeMapper.getSyslogEquivalent(Level.DEBUG));
        assertEquals(0, SyslogLevelCodeMapper.getSyslogEquivalent(Level.forName("NOTICE", 350)));
    }
}
