package com.apptimize;

/**
 * The state of one named experiment in this process, as a checksum refreshed by update().
 */
final class ExperimentState {
    private final ExperimentChecksums database;
    private long checksum;

    ExperimentState(ExperimentChecksums database) {
        this.database = database;
    }

    synchronized void update() {
        checksum = database.stateChecksum();
    }

    synchronized long getChecksum() {
        return checksum;
    }
}
