package com.apptimize;

// A state holder with a version (checksum) it can publish: ApptimizeStore.
interface VersionedState {
    long getLastVersion();

    void start();

    void flush();

    void pushState();
}
