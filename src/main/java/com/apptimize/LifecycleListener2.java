package com.apptimize;

import android.app.Activity;

public interface LifecycleListener2 {
    void onSessionEvent(ActivityListener2 activityListener);
    void onTouchEvent(LifecycleListener l);
    void onActivity(Activity a);
}
