package com.apptimize;

import android.content.Context;

// Work run once start-up is done: commits, on the worker thread, the preferences written during start-up.
final class ScheduledTask {
    private final ApptimizeRuntime env;

    ScheduledTask(ApptimizeRuntime env) {
        this.env = env;
    }

    void schedule() {
        if (env == null) {
            return;
        }
        final Context context = env.getContext();
        env.getWorker().post(new Runnable() {
            @Override
            public void run() {
                Prefs prefs = Prefs.getInstance();
                if (prefs != null) {
                    prefs.flush(context);
                }
            }
        });
    }
}
