package com.apptimize;

// Diagnostic counters.
final class Counters {
    // Screenshot comparisons made.
    static int count = 0;

    private Counters() {
    }
}
