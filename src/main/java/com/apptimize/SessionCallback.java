package com.apptimize;

/** Tells ExperimentManager2 that the Session changed the enrolled variants. */
final class SessionCallback {
    private final ExperimentManager2 manager;

    SessionCallback(ExperimentManager2 manager) {
        this.manager = manager;
    }

    void onUpdated(ResultsV3 results) {
        if (!manager.isShutdown) {
            ExperimentManager2.access$100(manager, false, results);
        }
    }
}
