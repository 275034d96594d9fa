package com.apptimize;

import android.content.Context;

import java.util.concurrent.atomic.AtomicReference;

// Reads one long preference into a reference.
final class LongGetter implements Runnable {
    private final Prefs store;
    private final AtomicReference<Long> result;
    private final Context context;
    private final String key;
    private final long defaultValue;

    LongGetter(Prefs store, AtomicReference<Long> result, Context context, String key, long defaultValue) {
        this.store = store;
        this.result = result;
        this.context = context;
        this.key = key;
        this.defaultValue = defaultValue;
    }

    @Override
    public void run() {
        Object value = store.getPrefs(context).getAll().get(key);
        // A value of another type under the same key reads as the default.
        result.set(value instanceof Long ? (Long) value : defaultValue);
    }
}
