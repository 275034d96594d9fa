/*
 * When group membership changes, queues itself on the shared worker pool; when run, it refreshes
 * the manager's experiments with empty maps unless the manager has shut down.
 */
package com.apptimize;

import java.util.Collections;

/** Re-evaluates the experiments when ExperimentResolver's group membership changes. */
final class ResolverListener implements Runnable {
    private final ExperimentManager manager;

    ResolverListener(ExperimentManager manager) {
        this.manager = manager;
    }

    void onGroupsChanged() {
        ExecutorHolder.workerPool.execute(this);
    }

    @Override
    public void run() {
        // Checked at run time, since the queued task can run after shutdown.
        if (!manager.isShutdown) {
            ExperimentManager.refresh(manager, Collections.emptyMap(), Collections.emptyMap());
        }
    }
}
