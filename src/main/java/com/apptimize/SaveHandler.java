/*
 * On each store event, serializes the store's current state to JSON text and passes it to the
 * channel to save. A serialization failure goes to the error reporter as a state error instead of
 * propagating.
 */
package com.apptimize;

import org.json.JSONException;

// On a state change: saves the store's state.
final class SaveHandler implements StoreHandler {
    private final ApptimizeStore store;
    private final ApptimizeRuntime runtime;

    SaveHandler(ApptimizeStore store, ApptimizeRuntime runtime) {
        this.store = store;
        this.runtime = runtime;
    }

    @Override
    public void handle(StoreChannel channel) {
        try {
            channel.save(store.getState().serialize().toString());
        } catch (JSONException e) {
            runtime.getErrorReporter().report(ErrorKind.STATE, e);
        }
    }
}
