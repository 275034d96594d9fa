package com.apptimize;

/** After the experiments were updated: tells the processed listeners and the data listeners. */
final class RefreshTask implements Runnable {
    private final ExperimentManager manager;

    RefreshTask(ExperimentManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        if (manager.isShutdown) {
            return;
        }
        for (Apptimize.OnExperimentsProcessedListener listener : manager.processedListeners) {
            listener.onExperimentsProcessed();
        }
        for (MetricsSink sink : manager.metricsSinks) {
            sink.onDataChanged();
        }
    }
}
