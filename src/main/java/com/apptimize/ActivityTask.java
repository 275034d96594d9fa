package com.apptimize;

/**
 * Work for a view, run under the runner's lock (see ActivityTaskRunner.postToView).
 */
class ActivityTask implements Runnable {
    final ActivityTaskRunner runner;
    final Runnable runnable;

    ActivityTask(ActivityTaskRunner runner, Runnable runnable) {
        this.runner = runner;
        this.runnable = runnable;
    }

    @Override
    public void run() {
        Dispatcher.run(ActivityTaskRunner.TAG, new DelegatingRunnable(this));
    }
}
