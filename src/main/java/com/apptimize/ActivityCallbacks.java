package com.apptimize;

import android.app.Application;

/**
 * The platform's activity callbacks, as registered with an ActivityCallbacksSource.
 */
interface ActivityCallbacks extends Application.ActivityLifecycleCallbacks {
}
