/*
 * The place where lifecycle callbacks, touch-event listeners and activities are handed in.
 */
package com.apptimize;

import android.app.Activity;

public interface ActivityCallbacksSource {
    void addCallbacks(ActivityCallbacks callbacks);
    void onTouchEvent(LifecycleListener listener);
    void onActivity(Activity activity);
}
