/*
 * Checks two pieces under Robolectric. First, StoredConfigReader reads the stored configuration
 * back through a DatabaseHelper. Second, ParameterStore keeps attributes under scope-prefixed keys
 * such as default.size and user.color. The first test reads with nothing stored, then with invalid
 * JSON, then with a valid object under the reader's key, and checks each time that no transaction
 * is left open. The second drives one store through updates that do and do not count as changes,
 * then through scope filters, a JSON round trip and the removal of a scope.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The stored configuration read back from the database (nothing starts it yet), and the attribute store. */
@RunWith(RobolectricTestRunner.class)
public class StoredConfigTest {
    @Test
    public void storedConfigurationIsReadInOneEndedTransaction() throws Exception {
        DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication(), "stored-config");
        // The key is element 8 of StoredConfigReader's static strings field, fetched through
        // ConfigLoaderTest.field. This lets the test write under the same key that the reader
        // looks up.
        String key = ((String[]) ConfigLoaderTest.field(StoredConfigReader.class, null, "strings"))[8];
        SQLiteDatabase db = helper.getWritableDatabase();
        ApptimizeRuntime runtime = new ApptimizeRuntime(RuntimeEnvironment.getApplication());

        // With nothing stored the reader returns null. The same db handle is then checked so that
        // no transaction stays open after the read.
        assertNull(StoredConfigReader.loadConfig(helper, runtime));
        assertFalse(db.inTransaction());

        DatabaseHelper.setValue(helper, db, key, "{not json");
        // Stored text that does not parse also gives null rather than an exception.
        assertNull(StoredConfigReader.loadConfig(helper, runtime));
        assertFalse(db.inTransaction());

        JSONObject stored = new JSONObject().put("revision", 4).put("items", Collections.emptyList());
        DatabaseHelper.setValue(helper, db, key, stored.toString());
        assertEquals(stored.toString(), StoredConfigReader.loadConfigJson(helper).toString());
        assertFalse(db.inTransaction());
    }

    @Test
    public void attributeStoreReportsChangesKeepsScopesApartAndFilters() throws Exception {
        // Unprefixed keys land in the DEFAULT scope, which is why color is found there and not
        // under USER.
        ParameterStore store = ParameterStore.fromPrefixedJson(new JSONObject().put("color", "red").put("size", 3)
                .put("gone", JSONObject.NULL).put("list", Arrays.asList(1, 2)));
        assertEquals("red", store.get(AttributeScope.DEFAULT, "color"));
        assertNull(store.get(AttributeScope.USER, "color"));

        Map<String, Object> same = new HashMap<>();
        same.put("size", 3.0);
        same.put("color", "red");
        assertFalse("equal values by number are no change", store.update(AttributeScope.DEFAULT, same));
        assertFalse("removing what is absent is no change",
                store.update(AttributeScope.DEFAULT, Collections.<String, Object>singletonMap("absent", null)));
        assertTrue(store.update(AttributeScope.DEFAULT, Collections.<String, Object>singletonMap("size", 4)));
        // A null value removes the key, so DEFAULT loses color while the USER scope keeps its own
        // color.
        assertTrue(store.update(AttributeScope.DEFAULT, Collections.<String, Object>singletonMap("color", null)));
        assertTrue(store.update(AttributeScope.USER, Collections.<String, Object>singletonMap("color", "blue")));
        assertNull(store.get(AttributeScope.DEFAULT, "color"));

        Map<String, Object> defaults = store.filterByPrefix(AttributeScope.DEFAULT);
        assertEquals(Integer.valueOf(4), defaults.get("size"));
        assertEquals(Arrays.asList(1, 2), defaults.get("list"));
        assertFalse(defaults.containsKey("color"));
        assertEquals(Collections.singletonMap("color", "blue"), store.filterByPrefix(AttributeScope.USER));

        // defaultFilter drops default.gone, which holds JSONObject.NULL, and keeps default.size,
        // default.list and user.color: 3 entries.
        Map<String, Object> kept = store.filter(ParameterStore.defaultFilter());
        assertTrue(store.getValues().containsKey("default.gone"));
        assertFalse("attributes without a value are not sent", kept.containsKey("default.gone"));
        assertEquals(3, kept.size());

        JSONObject json = store.toJson();
        assertEquals(4, json.getInt("default.size"));
        assertEquals(2, json.getJSONArray("default.list").getInt(1));
        // A toJson then fromJson round trip keeps the same prefixed keys.
        assertEquals(store.getValues().keySet(), ParameterStore.fromJson(json).getValues().keySet());

        // Removing the DEFAULT namespace leaves only the user-scoped entry.
        store.removeNamespace(AttributeScope.DEFAULT);
        assertEquals(Collections.singletonMap("user.color", "blue"), store.getValues());
    }
}
