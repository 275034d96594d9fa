package com.apptimize;

import android.os.Handler;
import android.os.Looper;

// Runs tasks on the main (UI) thread.
public class TaskDispatcher {
    private final Handler handler = new Handler(Looper.getMainLooper());

    public void post(Runnable task) {
        handler.post(task);
    }
}
