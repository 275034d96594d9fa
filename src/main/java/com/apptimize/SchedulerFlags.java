package com.apptimize;

/** Scheduling switches read by DelayedTask. */
final class SchedulerFlags {
    static boolean deferReschedule;

    private SchedulerFlags() {
    }
}
