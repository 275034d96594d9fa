package com.apptimize;

// Binds view events for the factory's monitors.
public class ViewEventBinder {
    final ViewMonitorFactory factory;

    public ViewEventBinder(ViewMonitorFactory factory) {
        this.factory = factory;
    }
}
