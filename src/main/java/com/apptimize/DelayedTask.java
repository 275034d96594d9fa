/*
 * Runs a Runnable once on a ScheduledExecutorService after a delay. A later schedule call can
 * bring the run earlier, and rescheduleIfLater can push it later. Every change to the pending
 * future happens while holding lock. Once cancel has run, no schedule or reschedule call does
 * anything. The dirty flag makes the next call schedule a new run even when the pending one would
 * otherwise be kept.
 */
package com.apptimize;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class DelayedTask {

    private final ScheduledExecutorService executor;
    private ScheduledFuture<?> future;
    final Object lock = new Object();
    private boolean cancelled;
    final Runnable task;
    boolean dirty;

    /**
     * Creates a new DelayedTask which will run "task" after schedule() / triggerNow() is
     * called, on "executor".
     * @param executor The executor on which to call "task"
     * @param task The Runnable whose run() method will be called on "executor" after the
     *             appropriate delay
     */
    DelayedTask(ScheduledExecutorService executor, Runnable task) {
        this.executor = executor;
        this.task = task;
    }

    public void triggerNow() {
        schedule(0);
    }

    public void schedule(long ms) {
        synchronized (lock) {
            if (cancelled) {
                return;
            }

            if (future != null) {
                boolean alreadyBackedOff = false;
                // A pending run due no later than ms is kept unless dirty is set; a later one is
                // cancelled without interrupting. For example, with a run pending in 200 ms,
                // schedule(500) keeps it, while schedule(100) cancels it and schedules a new run
                // at 100 ms.
                if (future.getDelay(TimeUnit.MILLISECONDS) <= ms) {
                    alreadyBackedOff = true;
                } else {
                    future.cancel(false);
                }
                if (alreadyBackedOff && !dirty) {
                    return;
                }
            }
            doSchedule(ms);
        }
    }

    public void rescheduleIfLater(long ms) {
        synchronized (lock) {
            if (cancelled) {
                return;
            }

            if (future != null) {
                boolean alreadyScheduledAfterMs = false;
                // This mirrors schedule: a pending run due at or after ms is kept, and an earlier
                // one is cancelled. With 300 ms pending, rescheduleIfLater(100) keeps it, while
                // rescheduleIfLater(500) cancels it and schedules at 500 ms unless deferReschedule
                // is set.
                if (future.getDelay(TimeUnit.MILLISECONDS) >= ms) {
                    alreadyScheduledAfterMs = true;
                } else {
                    future.cancel(false);
                }
                if ((alreadyScheduledAfterMs || SchedulerFlags.deferReschedule) && !dirty) {
                    return;
                }
            }
            doSchedule(ms);
        }
    }

    public void cancel() {
        synchronized (lock) {
            // Nothing in the class resets cancelled, so cancelling is final.
            cancelled = true;
            if (future != null) {
                future.cancel(false);
                future = null;
            }
        }
    }

    private void doSchedule(long ms) {
        // Clearing dirty here means later calls again weigh the new future's delay before
        // replacing it.
        dirty = false;
        future = executor.schedule(new DelayedTaskRunner(this), ms, TimeUnit.MILLISECONDS);
    }
}
