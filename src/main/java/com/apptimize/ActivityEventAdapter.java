package com.apptimize;

import android.app.Activity;

class ActivityEventAdapter implements ActivityListener {
    final ScreenshotCapturer capturer;

    ActivityEventAdapter(ScreenshotCapturer capturer) {
        this.capturer = capturer;
    }

    @Override
    public void run(Activity activityRecord) {
        ScreenshotCapturer.access$100(capturer, activityRecord);
    }
}
