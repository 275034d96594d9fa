package com.apptimize;

import android.app.Activity;

public interface LifecycleListener2 {
    void addCallbacks(ActivityListener2 activityListener);
    void onTouchEvent(LifecycleListener listener);
    void onActivity(Activity activity);
}
