package com.apptimize;

/**
 * Asks for a capture of the current activity once one is available.
 */
class CaptureTask implements Runnable {
    final CaptureRequest owner;

    CaptureTask(CaptureRequest owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.scheduler.enqueue(new ScreenshotWork(owner.capturer));
    }
}
