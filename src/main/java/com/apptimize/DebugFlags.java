package com.apptimize;

// Debug switches; a non-zero mode stops dispatch loops after one pass.
public final class DebugFlags {
    public static int mode = 0;

    private DebugFlags() {
    }
}
