package com.apptimize;

import java.util.concurrent.CountDownLatch;

/** Holds EventUploader's executor until signalReady() releases the latch of this reset. */
final class ResetTask implements Runnable {
    private final CountDownLatch ready;

    ResetTask(EventUploader uploader) {
        this.ready = uploader.ready;
    }

    @Override
    public void run() {
        try {
            ready.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
