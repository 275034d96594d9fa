package com.apptimize;

import android.app.Application;

/**
 * The platform's activity callbacks, as registered with a ActivityCallbacksSource source.
 */
interface ActivityCallbacks extends Application.ActivityLifecycleCallbacks {
}
