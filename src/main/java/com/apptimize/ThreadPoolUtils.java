/*
 * Wraps ThreadPoolExecutor.allowCoreThreadTimeOut so that callers can let the idle core threads of
 * a pool end.
 */
package com.apptimize;

import java.util.concurrent.ThreadPoolExecutor;

final class ThreadPoolUtils {
    private ThreadPoolUtils() {
    }

    static void allowCoreTimeout(ThreadPoolExecutor executor, boolean allow) {
        executor.allowCoreThreadTimeOut(allow);
    }
}
