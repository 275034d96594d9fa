/*
 * Counts activities currently started; the gate is ready while that count is above zero. A stop
 * with the count already at zero is ignored, so unmatched stops never make it negative.
 */
package com.apptimize;

// Config-refresh gate (Apptimize.foregroundGate): ready while an activity of the app is started.
final class ForegroundGate implements RefreshGate {
    /**
     * Volatile so the target set on one thread is seen by getRefreshTarget on another without the
     * lock.
     */
    private volatile RefreshTarget target;
    private int started;

    @Override
    public void setRefreshTarget(RefreshTarget refreshTarget) {
        target = refreshTarget;
    }

    @Override
    public synchronized boolean isReady() {
        return started > 0;
    }

    synchronized void onActivityStarted() {
        started++;
    }

    synchronized void onActivityStopped() {
        if (started > 0) {
            started--;
        }
    }

    RefreshTarget getRefreshTarget() {
        return target;
    }
}
