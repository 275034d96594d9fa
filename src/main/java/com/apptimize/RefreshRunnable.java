package com.apptimize;

/** Completion of a refresh: uploads what the refresh produced. */
final class RefreshRunnable implements Runnable {
    private final ExperimentManager2 manager;

    RefreshRunnable(ExperimentManager2 manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        if (!manager.isShutdown) {
            manager.eventUploader.scheduleUpload();
        }
    }
}
