/*
 * Starts a capture in two steps: running this schedules a CaptureTask, which then enqueues
 * screenshot work on the same runner.
 */
package com.apptimize;

class CaptureRequest implements Runnable {
    final ActivityTaskRunner scheduler;
    final ScreenshotCapturer capturer;
    
    CaptureRequest(final ScreenshotCapturer capturer, final ActivityTaskRunner scheduler) {
        this.capturer = capturer;
        this.scheduler = scheduler;
    }
    
    @Override
    public void run() {
        this.scheduler.schedule(new CaptureTask(this));
    }
}
