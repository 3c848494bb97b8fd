/*
 * Logs exceptions that callers swallow to one fixed logger, at warn level or at trace level
 * through ignoreTrace, with either a default or a given message; the private constructor keeps the
 * class static-only.
 */
package ch.dunes.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is used to log ignored exceptions.
 */
public class IgnoredException {

    private static String IGNORE_MSG = "Ignored exception.";
    private static Logger log = LoggerFactory.getLogger("IGNORED_EXCEPTION") ;

    public static void ignore(Throwable e) {
        log.warn(IGNORE_MSG, e);
    }

    public static void ignoreTrace(Throwable e) {
        log.trace(IGNORE_MSG, e);
    }

    public static void ignore(String message, Throwable e) {
        log.warn(message, e);
    }

    private IgnoredException() { }
}
