package com.apptimize;

import android.os.HandlerThread;
import android.os.Looper;

/**
 * The background Looper that the bridge Handlers of this process run on.
 */
final class LooperHolder {
    private static LooperHolder instance;
    private final HandlerThread thread;

    private LooperHolder() {
        thread = new HandlerThread(LooperHolder.class.getSimpleName());
        thread.start();
    }

    static synchronized LooperHolder getInstance() {
        if (instance == null) {
            instance = new LooperHolder();
        }
        return instance;
    }

    Looper getLooper() {
        return thread.getLooper();
    }
}
