package com.apptimize;

import android.app.Activity;

/**
 * Told when the app comes to the foreground (first time or again) and goes to the background.
 */
interface LifecycleListener {
    void onActivityStarted(Activity activity);

    void onActivityResumed(Activity activity);

    void onBackground();
}
