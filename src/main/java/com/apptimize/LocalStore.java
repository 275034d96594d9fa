package com.apptimize;

import java.util.concurrent.ThreadPoolExecutor;

// A local SQLite store and the queue of its background writes.
public final class LocalStore {
    private final DatabaseHelper database;
    private final StoreQueue queue;

    LocalStore(DatabaseHelper database, ThreadPoolExecutor executor) {
        this.database = database;
        this.queue = new StoreQueue(executor);
    }

    public DatabaseHelper getDatabase() {
        return database;
    }

    public StoreQueue getQueue() {
        return queue;
    }
}
