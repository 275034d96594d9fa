package com.apptimize;

/** Completion of a refresh after an attribute scope was reset. */
final class ReloadRunnable implements Runnable {
    private final ExperimentManager manager;

    ReloadRunnable(ExperimentManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        if (!manager.isShutdown) {
            manager.resultsUploader.onDataChanged();
        }
    }
}
