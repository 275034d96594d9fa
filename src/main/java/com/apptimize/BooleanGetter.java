package com.apptimize;

import android.content.Context;

import java.util.concurrent.atomic.AtomicReference;

// Reads one boolean preference into a reference.
final class BooleanGetter implements Runnable {
    private final Prefs store;
    private final AtomicReference<Boolean> result;
    private final Context context;
    private final String key;
    private final boolean defaultValue;

    BooleanGetter(Prefs store, AtomicReference<Boolean> result, Context context, String key, boolean defaultValue) {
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
        result.set(value instanceof Boolean ? (Boolean) value : defaultValue);
    }
}
