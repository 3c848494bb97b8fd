/*
 * Translates log4j Levels into integer codes through a static table filled once at class load;
 * several levels share a code, such as OFF and FATAL or DEBUG, TRACE and ALL.
 */
package ch.dunes.log;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.Level;

public class SyslogLevelCodeMapper {
    private static final Map<Level, Integer> MAP = new HashMap<>();
    static {
        MAP.put(Level.OFF, 0);
        MAP.put(Level.FATAL, 0);
        MAP.put(Level.ERROR, 3);
        MAP.put(Level.WARN, 4);
        MAP.put(Level.INFO, 6);
        MAP.put(Level.DEBUG, 7);
        MAP.put(Level.TRACE, 7);
        MAP.put(Level.ALL, 7);
    }
    public static int getSyslogEquivalent(Level level) {
        // Levels absent from the table, such as custom levels or null, give 0, the same as FATAL;
        // for example, WARN gives 4.
        return MAP.getOrDefault(level, 0);
    }
}
