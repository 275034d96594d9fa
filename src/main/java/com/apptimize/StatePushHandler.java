package com.apptimize;

// On a state change made on the worker: publishes the checksum of the new state.
final class StatePushHandler implements StoreHandler {
    private final ApptimizeStore store;
    private final ApptimizeRuntime runtime;

    StatePushHandler(ApptimizeStore store, ApptimizeRuntime runtime) {
        this.store = store;
        this.runtime = runtime;
    }

    @Override
    public void handle(StoreChannel channel) {
        if (runtime.getWorker().isCurrentThread()) {
            store.pushState();
        }
    }
}
