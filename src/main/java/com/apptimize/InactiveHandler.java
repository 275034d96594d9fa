package com.apptimize;

import org.json.JSONException;

// When the store goes inactive: saves its state and waits for the pending writes.
final class InactiveHandler implements StoreHandler {
    private static final String TAG = InactiveHandler.class.getSimpleName();
    private final ApptimizeStore store;

    InactiveHandler(ApptimizeStore store) {
        this.store = store;
    }

    @Override
    public void handle(StoreChannel channel) {
        try {
            channel.save(store.getState().serialize().toString());
        } catch (JSONException e) {
            ApptimizeLog.error(TAG, "State not saved", e);
        }
        channel.localStore.getQueue().flush();
    }
}
