package com.apptimize;

import android.app.Activity;
import android.view.View;

// Listener for fragment lifecycle events reported by HookDispatcher.
public interface FragmentLifecycleListener {
    void onActivityEvent(Object fragment, Activity activity);

    void onCreate(Object fragment);

    void onResume(Object fragment);

    void onDestroy(Object fragment);

    void onViewEvent(Object fragment, View view);
}
