package com.apptimize;

// Binds view listeners for the factory's monitors.
public class ViewListenerBinder {
    final ViewMonitorFactory factory;

    public ViewListenerBinder(ViewMonitorFactory factory) {
        this.factory = factory;
    }
}
