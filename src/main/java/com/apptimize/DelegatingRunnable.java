/*
 * Adapts an ActivityTask to Runnable by passing its runnable to the task's runner through
 * runLocked.
 */
package com.apptimize;

class DelegatingRunnable implements Runnable {

    final ActivityTask task;

    DelegatingRunnable(final ActivityTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.runner.runLocked(task.runnable);
    }
}
