package com.apptimize;

/** Applies a configuration on the manager's serial executor. */
final class RecordEventRunnable implements Runnable {
    private final ExperimentManager2 manager;
    private final ScreenEvent config;
    private final String keyHash;
    private final String timestamp;
    private final boolean persist;

    RecordEventRunnable(ExperimentManager2 manager, ScreenEvent config, String keyHash, String timestamp, boolean persist) {
        this.manager = manager;
        this.config = config;
        this.keyHash = keyHash;
        this.timestamp = timestamp;
        this.persist = persist;
    }

    @Override
    public void run() {
        manager.recordEvent(config, keyHash, timestamp, persist);
    }
}
