/*
 * Wraps one SQLite transaction on the helper's writable database. The constructor begins it, reads
 * run inside it through DatabaseHelper, markSuccessful flags it for commit, and finish ends it.
 */
package com.apptimize;

import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import org.json.JSONObject;

public class DatabaseTransaction implements TransactionHandle {
    final DatabaseHelper helper;
    protected SQLiteDatabase database;
    public DatabaseTransaction(DatabaseHelper helper) {
        this.helper = helper;
        this.database = helper.getWritableDatabase();
        this.database.beginTransaction();
    }

    @Override
    public void markSuccessful() {
        database.setTransactionSuccessful();
    }

    @Override
    public void finish() {
        // endTransaction commits only if markSuccessful ran first and rolls back otherwise;
        // database is cleared even if ending fails, so the object is not reusable.
        try {
            database.endTransaction();
        } finally {
            database = null;
        }
    }

    @Override
    public String queryString(final String key) {
        return DatabaseHelper.getValue(helper, database, key);
    }

    @Override
    public List<JSONObject> readAll() {
        return helper.readAll(database);
    }

    @Override
    public int count() {
        return helper.count(database);
    }

    @Override
    public JSONObject readOne() {
        return DatabaseHelper.newestEvent(helper, database);
    }
}
