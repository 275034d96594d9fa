package com.apptimize;

/** Completion of a refresh after attributes changed: the new attributes must be uploaded. */
final class ValueConverterTask implements Runnable {
    private final ExperimentManager2 manager;

    ValueConverterTask(ExperimentManager2 manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        if (!manager.isShutdown) {
            manager.eventUploader.onDataChanged();
        }
    }
}
