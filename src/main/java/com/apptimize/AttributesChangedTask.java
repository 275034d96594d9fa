package com.apptimize;

/** Completion of a refresh after attributes changed: the new attributes must be uploaded. */
final class AttributesChangedTask implements Runnable {
    private final ExperimentManager manager;

    AttributesChangedTask(ExperimentManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        if (!manager.isShutdown) {
            manager.resultsUploader.onDataChanged();
        }
    }
}
