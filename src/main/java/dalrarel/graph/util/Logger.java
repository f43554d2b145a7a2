/*
 * Forwards every message to one java.util.logging logger at FINE. print and println log the
 * message as it is, and debug adds the source's class name in front.
 */
package dalrarel.graph.util;

/**
 * Debug output of the layouters, through java.util.logging at level FINE; silent unless that
 * level is switched on for this logger.
 */
public final class Logger {
    private static final java.util.logging.Logger LOG = java.util.logging.Logger.getLogger("dalrarel.layout");

    private Logger() {
    }

    public static void log(Object message) {
        LOG.fine(String.valueOf(message));
    }

    public static void debug(Object source, Object message) {
        // source must not be null, or getClass throws NullPointerException.
        log(source.getClass().getName() + ": " + message);
    }

    public static void print(Object message) {
        log(message);
    }

    public static void println(Object message) {
        log(message);
    }

    /** A message of the given detail level; higher levels are finer. */
    public static void println(int level, Object message) {
        // The level is ignored, so every message goes out at FINE.
        log(message);
    }
}
