/*
 * Keeps the single activity currently resumed and a FIFO of pending work, with every method locked
 * on the instance. Work is handed out only to the activity that is current, and a pause from an
 * older activity leaves a newer one in place.
 */
package com.apptimize;

import android.app.Activity;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Holds the current activity and the work waiting for it.
 */
class ActivityTaskQueue {
    final ActivityTaskRunner runner;
    private final Queue<ActivityWork> queue;
    private Activity activity;

    ActivityTaskQueue(final ActivityTaskRunner runner) {
        this.runner = runner;
        this.queue = new LinkedList<ActivityWork>();
    }

    public synchronized void setActivity(final Activity activity) {
        this.activity = activity;
    }

    public synchronized void clearActivity(final Activity activity) {
        if (activity == this.activity) {
            this.activity = null;
        }
    }

    public synchronized void add(final ActivityWork work) {
        queue.add(work);
    }

    /**
     * Returns null both when the caller is not the current activity and when nothing waits, so a
     * stale drain takes nothing.
     */
    public synchronized ActivityWork pollFor(final Activity activity) {
        if (activity != this.activity) {
            return null;
        }

        if (queue.isEmpty()) {
            return null;
        }

        return queue.remove();
    }

    public synchronized Activity getActivity() {
        return this.activity;
    }
}
