package com.apptimize;

// Start of the current preview session.
final class PreviewSessionStart {
    static volatile long startedAt;

    static void begin() {
        startedAt = System.currentTimeMillis();
    }
}
