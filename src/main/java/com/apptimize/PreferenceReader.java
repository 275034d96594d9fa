/*
 * Reads one string preference on whatever thread runs it. The value, or defValue when the key is
 * absent, is stored in the shared AtomicReference for the caller to collect.
 */
package com.apptimize;

import android.content.Context;
import android.os.StrictMode;

import java.util.concurrent.atomic.AtomicReference;

class PreferenceReader implements Runnable {
    final Prefs store;
    final AtomicReference result;
    final Context appContext;
    final String key;
    final String defValue;

    PreferenceReader(Prefs store, AtomicReference result, Context appContext, String key, String defValue) {
        this.store = store;
        this.result = result;
        this.appContext = appContext;
        this.key = key;
        this.defValue = defValue;
    }

    @Override
    public void run() {
        // Disk reads are allowed only for this lookup; the finally block restores the previous
        // policy even if the read throws.
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskReads();
        try {
            result.set(store.getPrefs(appContext).getString(key, defValue));
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }
}
