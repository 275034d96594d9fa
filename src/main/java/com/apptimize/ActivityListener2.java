package com.apptimize;

import android.app.Application;

/**
 * The platform's activity callbacks, as registered with a LifecycleListener2 source.
 */
interface ActivityListener2 extends Application.ActivityLifecycleCallbacks {
}
