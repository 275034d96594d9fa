package com.apptimize;

// Opaque switch read by FileLogger; it stays 0.
final class FlowFlags {
    static int singlePass;

    private FlowFlags() {
    }
}
