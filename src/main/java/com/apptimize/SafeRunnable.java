package com.apptimize;

/** Runs a task and logs, instead of propagating, what it throws. */
class SafeRunnable implements Runnable {
    private static final String TAG = SafeRunnable.class.getSimpleName();
    final Runnable task;

    SafeRunnable(Runnable task) {
        this.task = task;
    }

    @Override
    public void run() {
        try {
            new TaskRunnable(this).run();
        } catch (RuntimeException e) {
            ApptimizeLog.error(TAG, "Task failed", e);
        }
    }
}
