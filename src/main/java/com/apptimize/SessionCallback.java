package com.apptimize;

/** Tells ExperimentManager that the Session changed the enrolled variants. */
final class SessionCallback {
    private final ExperimentManager manager;

    SessionCallback(ExperimentManager manager) {
        this.manager = manager;
    }

    void onUpdated(ResultsV3 results) {
        if (!manager.isShutdown) {
            ExperimentManager.onExperimentsUpdated(manager, false, results);
        }
    }
}
