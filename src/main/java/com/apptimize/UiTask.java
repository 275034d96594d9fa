package com.apptimize;

import android.app.Activity;

/**
 * Drains the waiting listeners on the activity's UI thread.
 */
class UiTask implements Runnable {
    final ActivityTaskRunner runner;
    final Activity activity;

    UiTask(ActivityTaskRunner runner, Activity activity) {
        this.runner = runner;
        this.activity = activity;
    }

    @Override
    public void run() {
        runner.drainFor(activity);
    }
}
