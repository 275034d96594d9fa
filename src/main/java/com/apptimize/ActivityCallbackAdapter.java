/*
 * Forwards platform activity callbacks to an ActivityLifecycleTracker. Start, resume and pause go
 * to the tracker. Stop removes the activity from the tracker's started set and, if the set is then
 * empty, schedules the background transition. Create, save-state and destroy are ignored.
 */
package com.apptimize;

import android.app.Activity;
import android.os.Bundle;

/**
 * Feeds the platform's activity callbacks into an ActivityLifecycleTracker.
 */
class ActivityCallbackAdapter implements ActivityCallbacks {
    final ActivityLifecycleTracker tracker;

    ActivityCallbackAdapter(ActivityLifecycleTracker tracker, Object marker) {
        this.tracker = tracker;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        tracker.onActivityStarted(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        ActivityLifecycleTracker.untrackPausedActivity(tracker, activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        tracker.trackPausedActivity(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        boolean last;
        // The removal and the emptiness check share the tracker's lock, so other code synchronized
        // on the tracker cannot change the set between them. Scheduling runs after the lock is
        // released.
        synchronized (tracker) {
            tracker.startedActivities.remove(activity);
            last = tracker.startedActivities.isEmpty();
        }
        if (last) {
            ActivityLifecycleTracker.scheduleBackground(tracker, tracker.isCalledFromMethod());
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
