/*
 * Runs a task on a ScheduledExecutorService so that each run starts one interval after the
 * previous run ended, with at most one scheduled run pending. start, resume and setInterval all
 * recompute that pending run under the object lock. The wrapper records the finish time after
 * every run.
 */
package com.apptimize;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

// A periodic task: runs every interval once started, or at once on runNow().
final class TaskHandle {
    private static final String TAG = TaskHandle.class.getSimpleName();
    private final Scheduler clock;
    private final ScheduledExecutorService executor;
    private final Runnable task;
    private Long lastRun;
    private long interval;
    private boolean started;
    private ScheduledFuture<?> next;
    private final Runnable runner = new Runnable() {
        @Override
        public void run() {
            try {
                task.run();
            } catch (RuntimeException e) {
                ApptimizeLog.error(TAG, "Periodic task failed", e);
            }
            synchronized (TaskHandle.this) {
                lastRun = clock.now();
                reschedule();
            }
        }
    };

    TaskHandle(Scheduler clock, ScheduledExecutorService executor, Runnable task, Long lastRun) {
        this.clock = clock;
        this.executor = executor;
        this.task = task;
        this.lastRun = lastRun;
    }

    synchronized void start() {
        started = true;
        reschedule();
    }

    synchronized void resume() {
        started = true;
        reschedule();
    }

    void runNow() {
        executor.execute(runner);
    }

    synchronized void setInterval(long millis) {
        interval = millis;
        reschedule();
    }

    private void reschedule() {
        if (!started) {
            return;
        }
        if (next != null) {
            next.cancel(false);
        }
        // A null lastRun means the task has never run, so it fires at once. For example, lastRun
        // 1000, interval 600000 and now 300000 give a delay of 301000 ms, and an overdue time
        // clamps to 0.
        long delay = lastRun == null ? 0 : Math.max(0, lastRun + interval - clock.now());
        next = executor.schedule(runner, delay, TimeUnit.MILLISECONDS);
    }
}
