/*
 * Captures a manager, a variant and a first-run flag so that a later run() hands them to
 * ExperimentManager.notifyRunListener on whichever thread executes it.
 */
package com.apptimize;

/** Calls the experiment-run listener off the caller's thread. */
final class NotifyRunRunnable implements Runnable {
    private final ExperimentManager manager;
    private final ExperimentVariant variant;
    private final boolean firstRun;

    NotifyRunRunnable(ExperimentManager manager, ExperimentVariant variant, boolean firstRun) {
        this.manager = manager;
        this.variant = variant;
        this.firstRun = firstRun;
    }

    @Override
    public void run() {
        ExperimentManager.notifyRunListener(manager, variant, firstRun);
    }
}
