/*
 * Logs a name joined directly to its argument or result at verbose level; for example, "count="
 * and 3 give "count=3".
 */
package com.apptimize;

// Verbose tracing of arguments and results.
final class DebugTrace {
    private static final String TAG = DebugTrace.class.getSimpleName();

    static void traceArgument(String name, long value) {
        ApptimizeLog.verbose(TAG, name + value);
    }

    static void traceResult(String name, Object result) {
        ApptimizeLog.verbose(TAG, name + result);
    }
}
