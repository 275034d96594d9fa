package com.apptimize;

import android.app.Activity;

// Keeps the preview socket connected while the app is in the foreground.
final class PreviewForegroundListener implements LifecycleListener {
    private final PreviewClient persistence;

    PreviewForegroundListener(PreviewClient persistence, AccessMarker marker) {
        this.persistence = persistence;
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        persistence.setEnabled(false);
    }

    @Override
    public void onBackground() {
        persistence.setEnabled(true);
    }
}
