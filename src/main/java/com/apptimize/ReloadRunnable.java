package com.apptimize;

/** Completion of a refresh after an attribute scope was reset. */
final class ReloadRunnable implements Runnable {
    private final ExperimentManager2 manager;

    ReloadRunnable(ExperimentManager2 manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        if (!manager.isShutdown) {
            manager.eventUploader.onDataChanged();
        }
    }
}
