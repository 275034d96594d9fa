package com.apptimize;

// One refresh of the configuration: check the keys (fetching the config), upload what is pending after a
// success (on the SDK's guard thread, where event work runs), and release whoever waits for the first configuration.
final class KeyRefreshTask implements Runnable {
    private final ConfigLoader loader;
    private final ApptimizeRuntime runtime;

    KeyRefreshTask(ConfigLoader loader, ApptimizeRuntime runtime) {
        this.loader = loader;
        this.runtime = runtime;
    }

    @Override
    public void run() {
        if (loader.verifyKeys()) {
            runtime.getGuard().post(loader::flushPending);
        }
        if (loader.pendingCount() > 0) {
            loader.markReady();
        }
    }
}
