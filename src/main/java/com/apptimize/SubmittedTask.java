package com.apptimize;

import android.app.Activity;

/**
 * Work that waits for the current activity but does not use it (see ActivityTaskRunner.submit).
 */
class SubmittedTask implements ActivityWork {
    final ActivityTaskRunner runner;
    final Runnable work;

    SubmittedTask(ActivityTaskRunner runner, Runnable work) {
        this.runner = runner;
        this.work = work;
    }

    @Override
    public void run(Activity activity) {
        work.run();
    }
}
