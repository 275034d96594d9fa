package com.apptimize;

class DelegatingRunnable implements Runnable {

    final ActivityTask task;

    DelegatingRunnable(final ActivityTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        ActivityTaskRunner.access$200(task.runner, task.runnable);
    }
}
