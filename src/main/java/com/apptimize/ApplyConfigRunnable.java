/*
 * Captures a configuration together with its key hash, timestamp and persist flag, so applyConfig
 * can run later as a single Runnable that receives the values unchanged.
 */
package com.apptimize;

/** Applies a configuration on the manager's serial executor. */
final class ApplyConfigRunnable implements Runnable {
    private final ExperimentManager manager;
    private final ExperimentsConfig config;
    private final String keyHash;
    private final String timestamp;
    private final boolean persist;

    ApplyConfigRunnable(ExperimentManager manager, ExperimentsConfig config, String keyHash, String timestamp, boolean persist) {
        this.manager = manager;
        this.config = config;
        this.keyHash = keyHash;
        this.timestamp = timestamp;
        this.persist = persist;
    }

    /**
     * All fields are final, so the manager receives exactly the values given at construction.
     */
    @Override
    public void run() {
        manager.applyConfig(config, keyHash, timestamp, persist);
    }
}
