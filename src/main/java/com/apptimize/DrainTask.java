package com.apptimize;

import android.app.Activity;

/**
 * Runs one waiting piece of work for the activity being drained.
 */
class DrainTask implements Runnable {
    final ActivityTaskRunner runner;
    final ActivityWork work;
    final Activity activity;

    DrainTask(ActivityTaskRunner runner, ActivityWork work, Activity activity) {
        this.runner = runner;
        this.work = work;
        this.activity = activity;
    }

    @Override
    public void run() {
        work.run(activity);
    }
}
