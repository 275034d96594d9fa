package com.apptimize;

/**
 * Asks for a capture of the current activity once one is available.
 */
class CaptureTask implements Runnable {
    final SchedulerRunnable owner;

    CaptureTask(SchedulerRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.scheduler.enqueue(new ActivityEventAdapter(owner.capturer));
    }
}
