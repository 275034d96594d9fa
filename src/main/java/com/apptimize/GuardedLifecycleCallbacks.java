/*
 * Wraps a LifecycleListener so that anything thrown by started, resumed or background handling is
 * caught and logged instead of reaching the caller. Every callback follows the same pattern of
 * forwarding, catching Throwable and passing it to report.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Forwards to a listener, logging what it throws instead of letting it reach the tracker.
 */
class GuardedLifecycleCallbacks implements LifecycleListener {
    private static final String TAG = GuardedLifecycleCallbacks.class.getSimpleName();
    private final StateCache log;
    private final LifecycleListener listener;

    GuardedLifecycleCallbacks(StateCache log, LifecycleListener listener) {
        this.log = log;
        this.listener = listener;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Throwable is caught, so Errors as well as exceptions stop here and the caller's dispatch
        // goes on.
        try {
            listener.onActivityStarted(activity);
        } catch (Throwable t) {
            report(t);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        try {
            listener.onActivityResumed(activity);
        } catch (Throwable t) {
            report(t);
        }
    }

    @Override
    public void onBackground() {
        try {
            listener.onBackground();
        } catch (Throwable t) {
            report(t);
        }
    }

    /**
     * Logs at ERROR under this class's simple name with only the throwable's string form, so the
     * stack trace is not recorded.
     */
    private void report(Throwable t) {
        log.log(ApptimizeOptions.LogLevel.ERROR, TAG, String.valueOf(t));
    }
}
