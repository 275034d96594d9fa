/*
 * Turns activity start and resume callbacks and the background callback into paired +1 and -1
 * changes of the manager's active count. A foreground flag keeps the count from being changed
 * twice in a row.
 */
package com.apptimize;

import android.app.Activity;

/** Counts the app as active while in the foreground; ExperimentManager idles the Session when it goes to the background. */
final class ActiveCountListener implements LifecycleListener {
    private final ExperimentManager manager;
    private boolean foreground;

    ActiveCountListener(ExperimentManager manager) {
        this.manager = manager;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        enterForeground();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        enterForeground();
    }

    @Override
    public void onBackground() {
        // The flag is flipped under this listener's lock, but the count is changed after the lock
        // is released, so the manager call never runs while this lock is held.
        synchronized (this) {
            if (!foreground) {
                return;
            }
            foreground = false;
        }
        ExperimentManager.adjustActiveCount(manager, -1);
    }

    /**
     * Start and resume both arrive for one activity, and only the first changes the count: start
     * then resume gives +1, not +2, and one later background gives -1.
     */
    private void enterForeground() {
        synchronized (this) {
            if (foreground) {
                return;
            }
            foreground = true;
        }
        ExperimentManager.adjustActiveCount(manager, 1);
    }
}
