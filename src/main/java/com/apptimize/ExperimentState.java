package com.apptimize;

/**
 * The state of one named experiment in this process, as a checksum refreshed by update().
 */
final class ExperimentState {
    private final ExperimentChecksums checksums;
    private long checksum;

    ExperimentState(ExperimentChecksums checksums) {
        this.checksums = checksums;
    }

    synchronized void update() {
        checksum = checksums.stateChecksum();
    }

    synchronized long getChecksum() {
        return checksum;
    }
}
