/*
 * Keeps the registered EditableProperty entries and, for a given view, either lists the name and
 * value of each entry that applies or finds one entry by name. Registration can run while another
 * thread iterates, because the list is copy-on-write.
 */
package com.apptimize;

import android.view.View;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// The view properties that can be read and changed.
public class Registry {
    static final String TAG = Registry.class.getSimpleName();
    // Item keys of describeValues(); ViewNode reads them under the same (blank) strings.
    static final String NAME_KEY = "";
    static final String VALUE_KEY = "";

    /**
     * Iteration sees a snapshot of the list; registering the same property twice is not prevented
     * and lists it twice.
     */
    private final List<EditableProperty<?, ?, ?>> fields = new CopyOnWriteArrayList<EditableProperty<?, ?, ?>>();

    public void register(EditableProperty<?, ?, ?> field) {
        fields.add(field);
    }

    public void add(EditableProperty<?, ?, ?> field) {
        register(field);
    }

    public JSONArray describeValues(View view) throws JSONException {
        JSONArray values = new JSONArray();
        for (EditableProperty<?, ?, ?> field : fields) {
            if (!field.appliesTo(view)) {
                continue;
            }
            try {
                JSONObject item = new JSONObject();
                item.put(NAME_KEY, field.getName());
                item.put(VALUE_KEY, field.getValue(view));
                values.put(item);
            } catch (ApptimizeException e) {
                ApptimizeLog.warn(TAG, "Cannot read " + field.getName(), e);
            }
        }
        return values;
    }

    public EditableProperty<?, ?, ?> findField(View view, String name) {
        for (EditableProperty<?, ?, ?> field : fields) {
            // The first match in registration order wins; null when no registered property applies
            // to the view with that name.
            if (field.appliesTo(view) && field.getName().equals(name)) {
                return field;
            }
        }
        return null;
    }
}
