package com.apptimize;

/** Completion of a refresh: uploads what the refresh produced. */
final class RefreshRunnable implements Runnable {
    private final ExperimentManager manager;

    RefreshRunnable(ExperimentManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        if (!manager.isShutdown) {
            manager.resultsUploader.scheduleUpload();
        }
    }
}
