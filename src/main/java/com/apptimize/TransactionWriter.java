package com.apptimize;

import java.util.List;

import org.json.JSONObject;

public class TransactionWriter extends DatabaseTransaction implements WriteTransaction {
    final DatabaseHelper helper;
    public TransactionWriter(DatabaseHelper helper) {
        super(helper);
        this.helper = helper;
    }

    @Override
    public void onAttributeSet(final String key, final String value) {
        DatabaseHelper.access$600(helper, database, key, value);
    }

    @Override
    public void onAttributeRemoved(final String key) {
        DatabaseHelper.access$700(helper, database, key);
    }

    @Override
    public void onEventsQueued(final List<EventItem> events) {
        DatabaseHelper.access$900(helper, database, events);
    }

    @Override
    public void onJsonBatch(final List<JSONObject> data) {
        DatabaseHelper.access$1000(helper, database, data);
    }

}
