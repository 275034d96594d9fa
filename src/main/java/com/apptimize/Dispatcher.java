/*
 * Static helpers for running work. createExecutor takes a pool from a supplier and installs a
 * rejection handler only when one is given. dispatch hands the executor a SafeRunnable wrapper,
 * while run and execute call the task on the current thread and log any RuntimeException instead
 * of letting it propagate.
 */
package com.apptimize;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

/** Runs Runnables guarded against exceptions, inline or on an executor. */
final class Dispatcher {
    private Dispatcher() {
    }

    static ThreadPoolExecutor createExecutor(String tag, RejectedExecutionHandler rejectionHandler, ValueSupplier<ThreadPoolExecutor> supplier) {
        ThreadPoolExecutor executor = supplier.get();
        if (rejectionHandler != null) {
            executor.setRejectedExecutionHandler(rejectionHandler);
        }
        ApptimizeLog.verbose(tag, "Created executor " + executor);
        return executor;
    }

    static void dispatch(Executor executor, Runnable runnable) {
        executor.execute(new SafeRunnable(runnable));
    }

    static void run(String tag, Runnable runnable) {
        try {
            runnable.run();
        } catch (RuntimeException e) {
            // Only RuntimeException is caught here; Errors and other throwables still propagate to
            // the caller.
            ApptimizeLog.error(tag, "Task failed", e);
        }
    }

    static void execute(String tag, Runnable runnable, String name) {
        try {
            runnable.run();
        } catch (RuntimeException e) {
            ApptimizeLog.error(tag, name + " failed", e);
        }
    }
}
