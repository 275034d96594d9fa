package com.apptimize;

/** Persists the forced variant ids after the experiments were updated. */
final class SaveTask implements Runnable {
    private final ExperimentManager manager;

    SaveTask(ExperimentManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.persistActiveIds();
    }
}
