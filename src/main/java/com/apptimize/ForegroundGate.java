package com.apptimize;

// Config-refresh gate (Apptimize.deviceSettings): ready while an activity of the app is started.
final class ForegroundGate implements EventHandler {
    private volatile ExperimentResult result;
    private int started;

    @Override
    public void onResult(ExperimentResult experimentResult) {
        result = experimentResult;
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

    ExperimentResult getResult() {
        return result;
    }
}
