package com.apptimize;

// Lifecycle of a loader: a pending count and start/stop/reset.
interface BatchLoader {
    long pendingCount();

    void onStart();

    void onStop();

    void onReset();
}
