package com.apptimize;

// Completion of a single-image load requested through the loader's hook.
class UriLoadedCallback implements Runnable {
    final ImageLoader loader;

    UriLoadedCallback(ImageLoader loader) {
        this.loader = loader;
    }

    @Override
    public void run() {
        ApptimizeLog.verbose(ImageLoader.TAG, "Requested image loaded");
    }
}
