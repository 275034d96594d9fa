/*
 * Runnable that calls ExperimentManager.onExperimentsUnchanged with the stored flag and results,
 * then runs the completion callback; if that call throws, the callback is not run.
 */
package com.apptimize;

class ResultsCallbackRunnable implements Runnable {
    final ExperimentManager manager;
    final boolean attributesChanged;
    final ResultsV3 results;
    final Runnable completionCallback;

    ResultsCallbackRunnable(ExperimentManager experimentManager, boolean attributesChanged, ResultsV3 results, Runnable action) {
        this.manager = experimentManager;
        this.attributesChanged = attributesChanged;
        this.results = results;
        this.completionCallback = action;
    }

    @Override
    public void run() {
        ExperimentManager.onExperimentsUnchanged(manager, attributesChanged, results);
        completionCallback.run();
    }
}
