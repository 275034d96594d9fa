/*
 * Routes many level-named entry points through one out method onto five android.util.Log
 * priorities: VERBOSE, DEBUG, INFO, WARN and ERROR. Each name has a form with tag and message and
 * a form that also takes a Throwable. Which name a caller picks changes only the priority, never
 * the format. The public boolean switches are not read by any method here.
 */
package com.apptimize;

import android.util.Log;

// Static logging facade of the SDK; every level name the files use, written through android.util.Log.
public final class ApptimizeLog {
    // Opaque switches some callers read or flip; they do not change logging.
    public static boolean enabled, flag, toggle, toggled, toggleFlag, flipFlag, active, verbose;

    private ApptimizeLog() {
    }

    /**
     * A Throwable's stack trace is appended after a newline, so message "x" with an exception
     * gives "x", a line break, then the trace. Without a Throwable, a null message is written as
     * "null" through String.valueOf.
     */
    private static void out(int priority, String tag, String msg, Throwable t) {
        String text = t == null ? String.valueOf(msg) : msg + "\n" + Log.getStackTraceString(t);
        // A null tag falls back to "Apptimize", so entries written without a tag still carry one.
        Log.println(priority, tag == null ? "Apptimize" : tag, text);
    }

    /**
     * VERBOSE group: trace, fine, detail and logVerbose below reach exactly the same priority and
     * output as verbose.
     */
    public static void verbose(String tag, String msg) {
        out(Log.VERBOSE, tag, msg, null);
    }

    public static void verbose(String tag, String msg, Throwable t) {
        out(Log.VERBOSE, tag, msg, t);
    }

    public static void trace(String tag, String msg) {
        out(Log.VERBOSE, tag, msg, null);
    }

    public static void trace(String tag, String msg, Throwable t) {
        out(Log.VERBOSE, tag, msg, t);
    }

    public static void fine(String tag, String msg) {
        out(Log.VERBOSE, tag, msg, null);
    }

    public static void fine(String tag, String msg, Throwable t) {
        out(Log.VERBOSE, tag, msg, t);
    }

    public static void detail(String tag, String msg) {
        out(Log.VERBOSE, tag, msg, null);
    }

    public static void detail(String tag, String msg, Throwable t) {
        out(Log.VERBOSE, tag, msg, t);
    }

    public static void logVerbose(String tag, String msg) {
        out(Log.VERBOSE, tag, msg, null);
    }

    public static void logVerbose(String tag, String msg, Throwable t) {
        out(Log.VERBOSE, tag, msg, t);
    }

    /**
     * DEBUG group: config, diagnostic and logDebug below write exactly what debug writes.
     */
    public static void debug(String tag, String msg) {
        out(Log.DEBUG, tag, msg, null);
    }

    public static void debug(String tag, String msg, Throwable t) {
        out(Log.DEBUG, tag, msg, t);
    }

    public static void config(String tag, String msg) {
        out(Log.DEBUG, tag, msg, null);
    }

    public static void config(String tag, String msg, Throwable t) {
        out(Log.DEBUG, tag, msg, t);
    }

    public static void diagnostic(String tag, String msg) {
        out(Log.DEBUG, tag, msg, null);
    }

    public static void diagnostic(String tag, String msg, Throwable t) {
        out(Log.DEBUG, tag, msg, t);
    }

    public static void logDebug(String tag, String msg) {
        out(Log.DEBUG, tag, msg, null);
    }

    public static void logDebug(String tag, String msg, Throwable t) {
        out(Log.DEBUG, tag, msg, t);
    }

    /**
     * INFO group: notice, log and logNotice below are the same INFO write under other names.
     */
    public static void info(String tag, String msg) {
        out(Log.INFO, tag, msg, null);
    }

    public static void info(String tag, String msg, Throwable t) {
        out(Log.INFO, tag, msg, t);
    }

    public static void notice(String tag, String msg) {
        out(Log.INFO, tag, msg, null);
    }

    public static void notice(String tag, String msg, Throwable t) {
        out(Log.INFO, tag, msg, t);
    }

    public static void log(String tag, String msg) {
        out(Log.INFO, tag, msg, null);
    }

    public static void log(String tag, String msg, Throwable t) {
        out(Log.INFO, tag, msg, t);
    }

    public static void logNotice(String tag, String msg) {
        out(Log.INFO, tag, msg, null);
    }

    public static void logNotice(String tag, String msg, Throwable t) {
        out(Log.INFO, tag, msg, t);
    }

    /**
     * WARN group: warning, warnWithCause, warnException, logWarning and alert all write at WARN.
     * alert does not rise to ERROR.
     */
    public static void warn(String tag, String msg) {
        out(Log.WARN, tag, msg, null);
    }

    public static void warn(String tag, String msg, Throwable t) {
        out(Log.WARN, tag, msg, t);
    }

    public static void warning(String tag, String msg) {
        out(Log.WARN, tag, msg, null);
    }

    public static void warning(String tag, String msg, Throwable t) {
        out(Log.WARN, tag, msg, t);
    }

    /**
     * The one-argument form logs no cause despite the name. Only the overload that takes a
     * Throwable appends a stack trace.
     */
    public static void warnWithCause(String tag, String msg) {
        out(Log.WARN, tag, msg, null);
    }

    public static void warnWithCause(String tag, String msg, Throwable t) {
        out(Log.WARN, tag, msg, t);
    }

    /**
     * warnException without a Throwable likewise writes just the message at WARN.
     */
    public static void warnException(String tag, String msg) {
        out(Log.WARN, tag, msg, null);
    }

    public static void warnException(String tag, String msg, Throwable t) {
        out(Log.WARN, tag, msg, t);
    }

    public static void logWarning(String tag, String msg) {
        out(Log.WARN, tag, msg, null);
    }

    public static void logWarning(String tag, String msg, Throwable t) {
        out(Log.WARN, tag, msg, t);
    }

    public static void alert(String tag, String msg) {
        out(Log.WARN, tag, msg, null);
    }

    public static void alert(String tag, String msg, Throwable t) {
        out(Log.WARN, tag, msg, t);
    }

    /**
     * ERROR group: errorWithCause, exception, logError, logException, logFailure, severe,
     * severeWithCause, critical and fatal all write at ERROR.
     */
    public static void error(String tag, String msg) {
        out(Log.ERROR, tag, msg, null);
    }

    public static void error(String tag, String msg, Throwable t) {
        out(Log.ERROR, tag, msg, t);
    }

    public static void errorWithCause(String tag, String msg) {
        out(Log.ERROR, tag, msg, null);
    }

    public static void errorWithCause(String tag, String msg, Throwable t) {
        out(Log.ERROR, tag, msg, t);
    }

    public static void exception(String tag, String msg) {
        out(Log.ERROR, tag, msg, null);
    }

    public static void exception(String tag, String msg, Throwable t) {
        out(Log.ERROR, tag, msg, t);
    }

    public static void logError(String tag, String msg) {
        out(Log.ERROR, tag, msg, null);
    }

    public static void logError(String tag, String msg, Throwable t) {
        out(Log.ERROR, tag, msg, t);
    }

    /**
     * The logException and logFailure pairs add no behaviour beyond error.
     */
    public static void logException(String tag, String msg) {
        out(Log.ERROR, tag, msg, null);
    }

    public static void logException(String tag, String msg, Throwable t) {
        out(Log.ERROR, tag, msg, t);
    }

    public static void logFailure(String tag, String msg) {
        out(Log.ERROR, tag, msg, null);
    }

    public static void logFailure(String tag, String msg, Throwable t) {
        out(Log.ERROR, tag, msg, t);
    }

    /**
     * severe and critical do not map to a higher priority than error. ERROR is the top level any
     * method here uses.
     */
    public static void severe(String tag, String msg) {
        out(Log.ERROR, tag, msg, null);
    }

    public static void severe(String tag, String msg, Throwable t) {
        out(Log.ERROR, tag, msg, t);
    }

    public static void severeWithCause(String tag, String msg) {
        out(Log.ERROR, tag, msg, null);
    }

    public static void severeWithCause(String tag, String msg, Throwable t) {
        out(Log.ERROR, tag, msg, t);
    }

    public static void critical(String tag, String msg) {
        out(Log.ERROR, tag, msg, null);
    }

    public static void critical(String tag, String msg, Throwable t) {
        out(Log.ERROR, tag, msg, t);
    }

    /**
     * fatal still writes at ERROR through Log.println. Nothing in this class throws or ends the
     * process, so callers must stop work themselves.
     */
    public static void fatal(String tag, String msg) {
        out(Log.ERROR, tag, msg, null);
    }

    public static void fatal(String tag, String msg, Throwable t) {
        out(Log.ERROR, tag, msg, t);
    }
}
