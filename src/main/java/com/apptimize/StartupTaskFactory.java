package com.apptimize;

// Gives the start-up task of the current runtime.
final class StartupTaskFactory {
    private StartupTaskFactory() {
    }

    static ScheduledTask current() {
        return new ScheduledTask(Apptimize.environment);
    }
}
