package com.apptimize;

import java.util.List;

import org.json.JSONObject;

// A writing database transaction.
interface WriteTransaction extends TransactionHandle {
    void onAttributeSet(String key, String value);

    void onAttributeRemoved(String key);

    void onEventsQueued(List<EventItem> events);

    // Deletes the given stored events.
    void onJsonBatch(List<JSONObject> batch);

    default void delete(List<JSONObject> batch) {
        onJsonBatch(batch);
    }
}
