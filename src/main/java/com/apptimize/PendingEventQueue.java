package com.apptimize;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * EventUploader's in-memory queue of events not yet in the database. Deferred events are
 * written with the next write transaction, or at the latest PERSIST_DELAY_MS after queueing.
 */
final class PendingEventQueue {
    private static final long PERSIST_DELAY_MS = 10000L;

    private final LocalStore store;
    private final ScheduledExecutorService scheduler;
    private final List<EventItem> pending = new ArrayList<EventItem>();
    private int handedOver;
    private ScheduledFuture<?> scheduled;
    private boolean closed;

    private PendingEventQueue(LocalStore store, ScheduledExecutorService scheduler) {
        this.store = store;
        this.scheduler = scheduler;
    }

    static PendingEventQueue resolve(LocalStore store, ApptimizeRuntime env, ScheduledExecutorService scheduler) {
        return new PendingEventQueue(store, scheduler);
    }

    synchronized void add(EventItem event) {
        pending.add(event);
        if (scheduled == null && !closed) {
            scheduled = scheduler.schedule(new Runnable() {
                @Override
                public void run() {
                    synchronized (PendingEventQueue.this) {
                        scheduled = null;
                    }
                    persist();
                }
            }, PERSIST_DELAY_MS, TimeUnit.MILLISECONDS);
        }
    }

    synchronized int count() {
        return pending.size();
    }

    /** Writes the queued events in the caller's transaction; they leave the queue on onCommitted(). */
    synchronized void writeTo(WriteTransaction transaction) {
        handedOver = pending.size();
        if (handedOver > 0) {
            transaction.onEventsQueued(new ArrayList<EventItem>(pending));
        }
    }

    synchronized void onCommitted() {
        pending.subList(0, handedOver).clear();
        handedOver = 0;
    }

    /** Writes the queue in a transaction of its own (opened outside this lock: the database serialises writers). */
    void persist() {
        synchronized (this) {
            if (pending.isEmpty()) {
                return;
            }
        }
        WriteTransaction transaction = store.getDatabase().openWriter();
        boolean committed = false;
        try {
            writeTo(transaction);
            transaction.markSuccessful();
            committed = true;
        } finally {
            transaction.end();
            if (committed) {
                onCommitted();
            }
        }
    }

    void close() {
        synchronized (this) {
            closed = true;
            if (scheduled != null) {
                scheduled.cancel(false);
                scheduled = null;
            }
        }
        persist();
    }
}
