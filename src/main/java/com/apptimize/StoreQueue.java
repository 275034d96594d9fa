/*
 * Runs LocalStore writes on a thread pool and keeps each Future, so flush() can block until the
 * writes posted before the call finish. post and the snapshot step of flush share the object lock.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

// Background writes of a LocalStore; flush() waits for the ones posted so far.
final class StoreQueue {
    private static final String TAG = StoreQueue.class.getSimpleName();
    private final ThreadPoolExecutor executor;
    private final List<Future<?>> pending = new ArrayList<Future<?>>();

    StoreQueue(ThreadPoolExecutor executor) {
        this.executor = executor;
    }

    synchronized void post(Runnable task) {
        pending.add(executor.submit(task));
    }

    void flush() {
        List<Future<?>> waiting;
        // The list is copied and cleared under the lock and waited on outside it. This means post
        // is never blocked by a flush, and writes posted meanwhile are left for the next flush.
        synchronized (this) {
            waiting = new ArrayList<Future<?>>(pending);
            pending.clear();
        }
        for (Future<?> future : waiting) {
            try {
                future.get();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            } catch (ExecutionException e) {
                ApptimizeLog.error(TAG, "Store write failed", e.getCause());
            }
        }
    }
}
