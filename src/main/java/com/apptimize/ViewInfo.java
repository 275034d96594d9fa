package com.apptimize;

import android.view.View;

import java.util.Map;

// What rules may look at while matching one view: the view and its property values.
public class ViewInfo implements RuleContext {
    private final Registry registry;
    private final View view;
    private final Map<EditableProperty<?, ?, ?>, Object> values;

    public ViewInfo(Registry registry, View view, Map<EditableProperty<?, ?, ?>, Object> values) {
        this.registry = registry;
        this.view = view;
        this.values = values;
    }

    public View getView() {
        return view;
    }

    // The stored value of the named property, else the view's current one; null when unknown.
    public Object getValue(String name) {
        EditableProperty<?, ?, ?> field = registry.findField(view, name);
        if (field == null) {
            return null;
        }
        if (values.containsKey(field)) {
            return values.get(field);
        }
        try {
            return field.getValue(view);
        } catch (Exception e) {
            return null;
        }
    }
}
