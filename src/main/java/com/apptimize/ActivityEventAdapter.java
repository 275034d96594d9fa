package com.apptimize;

import android.app.Activity;

class ActivityEventAdapter implements ActivityListener {
    final ScreenshotCapturer capturer;

    ActivityEventAdapter(ScreenshotCapturer capturer) {
        this.capturer = capturer;
    }

    @Override
    public void run(Activity activity) {
        ScreenshotCapturer.access$100(capturer, activity);
    }
}
