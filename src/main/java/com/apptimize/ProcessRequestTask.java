package com.apptimize;

/** Runs EventUploader.processRequest for one event through the uploader's hook (on its guard thread). */
final class ProcessRequestTask implements Runnable {
    private final EventUploader uploader;
    private final EventBuilder event;
    private final UploadMode mode;

    ProcessRequestTask(EventUploader uploader, EventBuilder event, UploadMode mode) {
        this.uploader = uploader;
        this.event = event;
        this.mode = mode;
    }

    @Override
    public void run() {
        // Same blank name the hook was bound under in EventUploader's constructor.
        uploader.pipeline.invoke("", event, mode);
    }
}
