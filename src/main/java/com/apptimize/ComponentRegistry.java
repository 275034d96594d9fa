package com.apptimize;

// Gives the start-up task of the current runtime.
final class ComponentRegistry {
    private ComponentRegistry() {
    }

    static ScheduledTask current() {
        return new ScheduledTask(Apptimize.environment);
    }
}
