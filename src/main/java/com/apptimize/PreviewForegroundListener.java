/*
 * Forwards lifecycle callbacks to PreviewClient. A resumed activity marks the client foreground,
 * which may connect; onBackground marks it background, which terminates the connection. Started
 * activities and the marker argument are ignored.
 */
package com.apptimize;

import android.app.Activity;

// Keeps the preview socket connected while the app is in the foreground.
final class PreviewForegroundListener implements LifecycleListener {
    private final PreviewClient previewClient;

    PreviewForegroundListener(PreviewClient previewClient, AccessMarker marker) {
        this.previewClient = previewClient;
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        previewClient.setInBackground(false);
    }

    @Override
    public void onBackground() {
        previewClient.setInBackground(true);
    }
}
