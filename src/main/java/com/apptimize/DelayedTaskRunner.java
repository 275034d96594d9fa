package com.apptimize;

/** Fires a DelayedTask; marks it dirty first so that a later schedule() arms it again. */
final class DelayedTaskRunner implements Runnable {
    private final DelayedTask delayedTask;

    DelayedTaskRunner(DelayedTask delayedTask) {
        this.delayedTask = delayedTask;
    }

    @Override
    public void run() {
        synchronized (delayedTask.lock) {
            delayedTask.dirty = true;
        }
        delayedTask.task.run();
    }
}
