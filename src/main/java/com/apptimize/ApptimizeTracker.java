package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

// Follows the app's activities: keeps the refresh gate's foreground count and refreshes experiments on resume.
final class ApptimizeTracker implements Application.ActivityLifecycleCallbacks, ActivityCallbacksSource {
    private final ForegroundGate gate;
    private final Context context;

    ApptimizeTracker(ApptimizeRuntime env, ForegroundGate gate) {
        this.gate = gate;
        context = env.getContext();
        if (context instanceof Application) {
            ((Application) context).registerActivityLifecycleCallbacks(this);
        }
    }

    // The source of the activity callbacks that ActivityLifecycleTracker follows.
    @Override
    public void addCallbacks(ActivityCallbacks callbacks) {
        if (context instanceof Application) {
            ((Application) context).registerActivityLifecycleCallbacks(callbacks);
        }
    }

    // The other two members of the source have no caller in the SDK.
    @Override
    public void onTouchEvent(LifecycleListener listener) {
    }

    @Override
    public void onActivity(Activity activity) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        gate.onActivityStarted();
    }

    @Override
    public void onActivityStopped(Activity activity) {
        gate.onActivityStopped();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        RefreshTarget target = gate.getRefreshTarget();
        if (target != null) {
            target.refreshForActivity(activity);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
