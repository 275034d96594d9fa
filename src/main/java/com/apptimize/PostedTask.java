package com.apptimize;

/**
 * Work on the runner's serial queue (see ActivityTaskRunner.postTask).
 */
class PostedTask implements Runnable {
    final ActivityTaskRunner runner;
    final Runnable work;

    PostedTask(ActivityTaskRunner runner, Runnable work) {
        this.runner = runner;
        this.work = work;
    }

    @Override
    public void run() {
        Dispatcher.run(ActivityTaskRunner.TAG, work);
    }
}
