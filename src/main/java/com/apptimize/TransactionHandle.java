package com.apptimize;

import java.util.List;

import org.json.JSONObject;

// A database transaction: key-value lookup, stored events, commit and end.
interface TransactionHandle {
    void markSuccessful();

    void finish();

    String queryString(String key);

    List<JSONObject> readAll();

    int count();

    // The newest stored event, or null.
    JSONObject readOne();

    default String read(String key) {
        return queryString(key);
    }

    default void setSuccessful() {
        markSuccessful();
    }

    default void end() {
        finish();
    }

    default JSONObject readFirst() {
        return readOne();
    }
}
