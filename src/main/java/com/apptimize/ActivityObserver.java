package com.apptimize;

/**
 * Source of the app's foreground/background transitions.
 */
interface ActivityObserver {
    void addListener(LifecycleListener listener);
}
