/*
 * A Runnable that, when run, tells its ActivityLifecycleTracker to dispatchBackground.
 */
package com.apptimize;

class TimerCallback implements Runnable {
    final ActivityLifecycleTracker tracker;

    TimerCallback(ActivityLifecycleTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void run() {
        tracker.dispatchBackground();
    }
}
