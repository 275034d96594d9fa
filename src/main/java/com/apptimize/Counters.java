package com.apptimize;

// Diagnostic counters.
final class Counters {
    // Screenshot comparisons made.
    static int screenshotComparisons = 0;

    private Counters() {
    }
}
