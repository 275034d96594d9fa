package com.apptimize;

import android.app.Activity;

/**
 * Runs one waiting listener for the activity being drained.
 */
class DrainTask implements Runnable {
    final ActivityTaskRunner runner;
    final ActivityWork listener;
    final Activity activity;

    DrainTask(ActivityTaskRunner runner, ActivityWork listener, Activity activity) {
        this.runner = runner;
        this.listener = listener;
        this.activity = activity;
    }

    @Override
    public void run() {
        listener.run(activity);
    }
}
