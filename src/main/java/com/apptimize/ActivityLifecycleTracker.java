/*
 * Tracks whether the app has a visible activity and tells registered listeners when it moves to
 * the foreground or the background. The first start while no activity is tracked leads
 * onActivityStarted to call enterForeground. scheduleBackground marks a pending background move,
 * which dispatchBackground completes unless a foreground entry cancels it first. The session state
 * is guarded by the object's lock. phase and currentActivity record the last reported transition
 * so deliverCallback can replay it to listeners added later.
 */
package com.apptimize;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ActivityLifecycleTracker implements ActivityObserver, LifecycleCallbacks {

    /**
     * Looked up by index: 0 and 3 are the warnings for a repeated foreground or background
     * request, and 1 and 2 are the method and class names that isCalledFromMethod matches.
     */
    private static final String[] STRINGS = {
            decode(""), decode(""), decode(""), decode("")
    };

    private static final String TAG = ActivityLifecycleTracker.class.getSimpleName();
    /**
     * Starts as INITIAL and moves between FOREGROUND, BACKGROUND_PENDING and BACKGROUND; after
     * construction it is read and written only under this object's lock.
     */
    private SessionState state;

    /**
     * Copy-on-write, so the dispatch loops iterate a snapshot while addListener appends from
     * another thread.
     */
    private List<GuardedLifecycleCallbacks> listeners = new CopyOnWriteArrayList<>();

    private final ApptimizeRuntime runtime;

    private final StateCache stateCache;

    // Delay before a scheduled transition to the background state fires.
    private static final long BACKGROUND_DELAY = 600;

    /**
     * scheduleBackground either triggers this task now or reschedules it with BACKGROUND_DELAY.
     */
    private DelayedTask sessionTimer;

    /**
     * Weak keys, so a collected activity drops out; an empty set before an add is how
     * onActivityStarted detects a move to the foreground.
     */
    Set<Activity> startedActivities =
            Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());

    private Set<Activity> pausedActivities =
            Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());

    /**
     * NONE until the first transition, which means deliverCallback replays nothing.
     */
    private AppPhase phase = AppPhase.NONE;
    private WeakReference<Activity> currentActivity = new WeakReference<>(null);

    public ActivityLifecycleTracker(ActivityCallbacksSource callbackSource, ApptimizeRuntime runtime, StateCache stateCache) {
        this.stateCache = stateCache;
        this.runtime = runtime;
        this.sessionTimer = runtime.getTaskScheduler().createTask(new TimerCallback(this));
        this.state = SessionState.INITIAL;

        // With a null source no adapter is registered, so this tracker gets no callbacks from it.
        if (callbackSource != null) {
            callbackSource.addCallbacks(new ActivityCallbackAdapter(this, null));
        }
    }

    @Override
    public void addListener(LifecycleListener listener) {
        // The catch-up call goes to the raw listener before the guarded wrapper is registered.
        deliverCallback(listener);

        // Register the callback
        listeners.add(new GuardedLifecycleCallbacks(stateCache, listener));
    }

    // Brings a newly added listener up to the current phase.
    private void deliverCallback(LifecycleListener listener) {
        Activity currentActivity = this.currentActivity.get();
        // No activity recorded yet, or it was collected, so there is nothing to replay even when
        // phase is BACKGROUND.
        if (currentActivity == null) {
            return;
        }
        switch (this.phase) {
            case RESUMED:
                listener.onActivityResumed(currentActivity);
                break;
            case BACKGROUND:
                listener.onBackground();
                break;
            case STARTED:
                listener.onActivityStarted(currentActivity);
                break;
        }
    }

    final void dispatchBackground() {
        boolean stopped = false;
        synchronized (this) {
            // Only a still-pending move completes; if enterForeground already set FOREGROUND, this
            // call does nothing.
            if (this.state == SessionState.BACKGROUND_PENDING) {
                this.state = SessionState.BACKGROUND;
                stopped = true;
            }
        }
        if (stopped == false) {
            return;
        }
        this.phase = AppPhase.BACKGROUND;
        for (LifecycleListener listener: listeners) {
            listener.onBackground();
        }
    }

    private synchronized void scheduleBackground(boolean isImmediate) {
        // A repeated request logs a warning and leaves the timer untouched.
        if (this.state == SessionState.BACKGROUND_PENDING || this.state == SessionState.BACKGROUND) {
            ApptimizeLog.warn(TAG, STRINGS[3]);
            return;
        }
        this.state = SessionState.BACKGROUND_PENDING;

        if (isImmediate) {
            this.sessionTimer.triggerNow();
        } else {
            this.sessionTimer.rescheduleIfLater(BACKGROUND_DELAY);
        }
    }

    private void enterForeground(Activity activity) {
        boolean returning = false;
        boolean changed = false;
        synchronized (this) {
            switch (state) {
                case FOREGROUND:
                    ApptimizeLog.warn(TAG, STRINGS[0]);
                    break;
                case BACKGROUND_PENDING:
                    // The pending background transition has not run yet, so listeners are not notified.
                    state = SessionState.FOREGROUND;
                    break;
                // Coming back from a completed background move is reported as a resume; the first
                // entry from INITIAL is reported as a start.
                case BACKGROUND:
                    state = SessionState.FOREGROUND;
                    changed = true;
                    returning = true;
                    break;
                case INITIAL:
                    state = SessionState.FOREGROUND;
                    changed = true;
                    break;
            }
        }
        if (changed == false) {
            return;
        }
        phase = returning ? AppPhase.RESUMED : AppPhase.STARTED;
        this.currentActivity = new WeakReference<>(activity);
        for (LifecycleListener listener: listeners) {
            if (returning) {
                listener.onActivityResumed(activity);
            } else {
                listener.onActivityStarted(activity);
            }
        }
    }

    /**
     * Scans the current thread's stack for a frame whose class and method names equal STRINGS[2]
     * and STRINGS[1].
     */
    final boolean isCalledFromMethod() {
        for (StackTraceElement stackTraceElement : Thread.currentThread().getStackTrace()) {
            if (stackTraceElement.getClassName().equals(STRINGS[2]) &&
                stackTraceElement.getMethodName().equals(STRINGS[1])) {
                return true;
            }
        }
        return false;
    }

    final void onActivityStarted(Activity activity) {
        boolean visible;
        synchronized (this) {
            // True only for the first activity of a set; adding the same activity twice leaves the
            // set unchanged.
            visible = startedActivities.isEmpty();
            startedActivities.add(activity);
        }
        if (visible) {
            enterForeground(activity);
        }
    }

    final synchronized void trackPausedActivity(Activity activity) {
        pausedActivities.add(activity);
    }

    private synchronized void untrackPausedActivity(Activity activity) {
        pausedActivities.remove(activity);
    }

    /**
     * Static delegate so other classes in the package can reach the private method.
     */
    static void untrackPausedActivity(ActivityLifecycleTracker tracker, Activity activity) {
        tracker.untrackPausedActivity(activity);
    }

    static void scheduleBackground(ActivityLifecycleTracker tracker, boolean isImmediate) {
        tracker.scheduleBackground(isImmediate);
    }

    // XORs each character with a repeating five-value mask.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        // Empty input is returned unchanged; other results are interned.
        if (chars.length == 0) return encoded;
        int i = 0;
        do {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 69;
                    break;
                case 1:
                    mask = 82;
                    break;
                case 2:
                    mask = 63;
                    break;
                case 3:
                    mask = 23;
                    break;
                default:
                    mask = 8;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
            i++;
        } while (i < chars.length);
        return new String(chars).intern();
    }

}
