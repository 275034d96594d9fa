/*
 * SQLite store behind a LocalStore, with an attributes table of text key/value pairs and an events
 * table of JSON rows numbered by an autoincrement id. Reads and writes happen inside handles from
 * openReader and openWriter, and the static helpers at the end let other classes run the private
 * operations on a database they already hold. Each event object read back is remembered in rowIds
 * with its row id, so deleteEvents can remove the rows that a read batch came from.
 */
package com.apptimize;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONException;
import org.json.JSONObject;

// SQLite database of a LocalStore: a key-value table of attributes and a table of queued events (JSON rows).
public class DatabaseHelper extends SQLiteOpenHelper implements ConfigSource {
    private static final String TAG = DatabaseHelper.class.getSimpleName();
    /**
     * Raising this version calls onUpgrade, which drops both tables, so stored attributes and
     * queued events are lost rather than migrated.
     */
    private static final int VERSION = 1;
    private static final String ATTRIBUTES = "attributes";
    private static final String EVENTS = "events";
    // Row id of every event object handed out, so a batch can be deleted by row.
    private final Map<JSONObject, Long> rowIds = Collections.synchronizedMap(new WeakHashMap<JSONObject, Long>());

    DatabaseHelper(Context context, String name) {
        super(context, name, null, VERSION);
    }

    public static LocalStore create(Context context, String name, ThreadPoolExecutor executor) {
        // Wraps a new helper in a LocalStore that uses the given executor.
        return new LocalStore(new DatabaseHelper(context, name), executor);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // key is the primary key, and setValue relies on that to replace an existing row.
        db.execSQL("CREATE TABLE " + ATTRIBUTES + " (key TEXT PRIMARY KEY, value TEXT)");
        // AUTOINCREMENT ids grow with insertion order, so ordering by id lists events from oldest
        // to newest.
        db.execSQL("CREATE TABLE " + EVENTS + " (id INTEGER PRIMARY KEY AUTOINCREMENT, json TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + ATTRIBUTES);
        db.execSQL("DROP TABLE IF EXISTS " + EVENTS);
        onCreate(db);
    }

    public TransactionHandle openReader() {
        return new DatabaseTransaction(this);
    }

    public WriteTransaction openWriter() {
        return new TransactionWriter(this);
    }

    @Override
    public TransactionHandle beginTransaction() {
        // ConfigSource transactions are plain reader handles.
        return openReader();
    }

    List<JSONObject> readAll(SQLiteDatabase db) {
        return readEvents(db, "id ASC", null);
    }

    int count(SQLiteDatabase db) {
        // The row count is narrowed from long to int.
        return (int) DatabaseUtils.queryNumEntries(db, EVENTS);
    }

    private String getValue(SQLiteDatabase db, String key) {
        Cursor c = db.query(ATTRIBUTES, new String[] {"value"}, "key = ?", new String[] {key}, null, null, null);
        try {
            // Null when the key has no row.
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    private JSONObject newestEvent(SQLiteDatabase db) {
        // Descending id with a limit of "1" returns only the newest row, and null on an empty
        // table.
        List<JSONObject> events = readEvents(db, "id DESC", "1");
        return events.isEmpty() ? null : events.get(0);
    }

    /**
     * Each parsed row is mapped to its row id in rowIds. A row whose text is not valid JSON is
     * logged, deleted on the spot and left out, so the list can be shorter than the table.
     */
    private List<JSONObject> readEvents(SQLiteDatabase db, String order, String limit) {
        List<JSONObject> events = new ArrayList<JSONObject>();
        Cursor c = db.query(EVENTS, new String[] {"id", "json"}, null, null, null, null, order, limit);
        try {
            while (c.moveToNext()) {
                try {
                    JSONObject event = new JSONObject(c.getString(1));
                    rowIds.put(event, c.getLong(0));
                    events.add(event);
                } catch (JSONException e) {
                    ApptimizeLog.error(TAG, "Dropping unreadable event row", e);
                    db.delete(EVENTS, "id = ?", new String[] {String.valueOf(c.getLong(0))});
                }
            }
        } finally {
            c.close();
        }
        return events;
    }

    private void setValue(SQLiteDatabase db, String key, String value) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        // Replace on conflict overwrites the existing value for the same key instead of failing.
        db.insertWithOnConflict(ATTRIBUTES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private void removeValue(SQLiteDatabase db, String key) {
        db.delete(ATTRIBUTES, "key = ?", new String[] {key});
    }

    private void insertEvents(SQLiteDatabase db, List<EventItem> events) {
        // One row per event, inserted in list order, so later items get larger ids.
        for (EventItem event : events) {
            ContentValues values = new ContentValues();
            values.put("json", event.toJson().toString());
            db.insert(EVENTS, null, values);
        }
    }

    private void deleteEvents(SQLiteDatabase db, List<JSONObject> batch) {
        for (JSONObject event : batch) {
            // Removing the entry means one read object deletes its row by id at most once.
            Long id = rowIds.remove(event);
            if (id != null) {
                db.delete(EVENTS, "id = ?", new String[] {String.valueOf(id)});
            } else {
                // An object not read through this helper, or whose weak entry is gone, falls back
                // to matching the exact JSON text, which removes every row with that text.
                db.delete(EVENTS, "json = ?", new String[] {event.toString()});
            }
        }
    }

    /**
     * These static bridges let other classes call the private operations on a given helper and
     * database.
     */
    static String getValue(DatabaseHelper helper, SQLiteDatabase db, String key) {
        return helper.getValue(db, key);
    }

    static JSONObject newestEvent(DatabaseHelper helper, SQLiteDatabase db) {
        return helper.newestEvent(db);
    }

    static void setValue(DatabaseHelper helper, SQLiteDatabase db, String key, String value) {
        helper.setValue(db, key, value);
    }

    static void removeValue(DatabaseHelper helper, SQLiteDatabase db, String key) {
        helper.removeValue(db, key);
    }

    static void insertEvents(DatabaseHelper helper, SQLiteDatabase db, List<EventItem> events) {
        helper.insertEvents(db, events);
    }

    static void deleteEvents(DatabaseHelper helper, SQLiteDatabase db, List<JSONObject> batch) {
        helper.deleteEvents(db, batch);
    }
}
