package com.apptimize;

// One refresh of the configuration: check the keys (fetching the config), upload what is pending after a
// success, and release whoever waits for the first configuration.
final class KeyRefreshTask implements Runnable {
    private final ConfigLoader loader;

    KeyRefreshTask(ConfigLoader loader, ApptimizeRuntime runtime) {
        this.loader = loader;
    }

    @Override
    public void run() {
        if (loader.verifyKeys()) {
            loader.flushPending();
        }
        if (loader.pendingCount() > 0) {
            loader.markReady();
        }
    }
}
