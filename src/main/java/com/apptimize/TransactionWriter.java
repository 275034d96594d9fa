/*
 * Write-capable transaction that routes attribute sets and removals, event inserts and batch
 * deletes to DatabaseHelper on the open database. Writes persist only if markSuccessful precedes
 * finish.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONObject;

public class TransactionWriter extends DatabaseTransaction implements WriteTransaction {
    /**
     * Holds the same helper passed to the parent, under its own field.
     */
    final DatabaseHelper helper;
    public TransactionWriter(DatabaseHelper helper) {
        super(helper);
        this.helper = helper;
    }

    @Override
    public void onAttributeSet(final String key, final String value) {
        DatabaseHelper.setValue(helper, database, key, value);
    }

    @Override
    public void onAttributeRemoved(final String key) {
        DatabaseHelper.removeValue(helper, database, key);
    }

    @Override
    public void onEventsQueued(final List<EventItem> events) {
        DatabaseHelper.insertEvents(helper, database, events);
    }

    @Override
    public void onJsonBatch(final List<JSONObject> data) {
        // The given rows are deleted rather than stored.
        DatabaseHelper.deleteEvents(helper, database, data);
    }

}
