package com.apptimize;

/**
 * Marks the tracker fed by the platform's activity callbacks.
 */
interface LifecycleCallbacks {
}
