package com.apptimize;

/**
 * A runnable that runs the task held by its owner.
 */
class TaskRunnable implements Runnable {
    /**
     * The owner holding the task.
     */
    final SafeRunnable safeRunnable;

    TaskRunnable(final SafeRunnable safeRunnable) {
        this.safeRunnable = safeRunnable;
    }

    @Override
    public void run() {
        this.safeRunnable.task.run();
    }
}
