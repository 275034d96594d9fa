package com.apptimize;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

// One named background thread of the SDK: work posted to it runs in order, one task at a time.
final class SdkThread {
    private final String name;
    private volatile Thread thread;
    private volatile boolean stopped;
    private ExecutorService executor;

    SdkThread(String name) {
        this.name = name;
    }

    private synchronized ExecutorService executor() {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, name);
                    t.setDaemon(true);
                    thread = t;
                    return t;
                }
            });
        }
        return executor;
    }

    boolean isCurrentThread() {
        return Thread.currentThread() == thread;
    }

    // Reports a call made off this thread; throws when BuildFlags.threadChecks is on.
    void checkThread() {
        if (!isCurrentThread()) {
            String msg = "Expected to run on " + name + " but on " + Thread.currentThread().getName();
            if (BuildFlags.threadChecks) {
                throw new IllegalStateException(msg);
            }
            ApptimizeLog.warn(name, msg);
        }
    }

    void checkAccess() {
        checkThread();
    }

    // True once the thread has been started and not stopped.
    boolean isActive() {
        Thread t = thread;
        return !stopped && t != null && t.isAlive();
    }

    // True while the thread accepts work.
    boolean isEnabled() {
        return !stopped;
    }

    void post(Runnable task) {
        if (stopped) {
            return;
        }
        executor().execute(() -> Dispatcher.run(name, task));
    }

    // Waits (up to 10 s) until the work posted so far has run; returns at once on this thread.
    void drain() {
        if (stopped || isCurrentThread()) {
            return;
        }
        Future<?> marker = executor().submit(() -> { });
        try {
            marker.get(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            ApptimizeLog.warn(name, "drain failed", e);
        }
    }

    synchronized void stop() {
        stopped = true;
        if (executor != null) {
            executor.shutdown();
        }
    }
}
