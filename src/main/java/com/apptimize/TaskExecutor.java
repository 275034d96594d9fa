package com.apptimize;

import java.util.concurrent.Executor;

/**
 * Runs tasks on the executor it wraps (a serial one, as the callers pass).
 */
class TaskExecutor {
    private final Executor executor;

    TaskExecutor(Executor executor) {
        this.executor = executor;
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }
}
