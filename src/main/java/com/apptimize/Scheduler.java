package com.apptimize;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

// Clock and timer thread for periodic tasks.
public class Scheduler {
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "apptimize-scheduler");
            thread.setDaemon(true);
            return thread;
        }
    });

    public Scheduler() {
    }

    public long now() {
        return System.currentTimeMillis();
    }

    // A periodic task; lastRun (may be null) is when it last ran, so the first run waits for the rest of the interval.
    TaskHandle schedule(Runnable task, Long lastRun) {
        return new TaskHandle(this, executor, task, lastRun);
    }
}
