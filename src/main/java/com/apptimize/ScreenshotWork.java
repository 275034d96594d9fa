/*
 * Adapts a ScreenshotCapturer to ActivityWork, so running the work on an activity captures that
 * activity's screen.
 */
package com.apptimize;

import android.app.Activity;

class ScreenshotWork implements ActivityWork {
    final ScreenshotCapturer capturer;

    ScreenshotWork(ScreenshotCapturer capturer) {
        this.capturer = capturer;
    }

    @Override
    public void run(Activity activity) {
        ScreenshotCapturer.capture(capturer, activity);
    }
}
