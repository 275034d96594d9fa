/*
 * Describes one property that can be read and written on views of a single class through a
 * ReflectiveAccessor. getValue checks the view's class, reads through the accessor and wraps the
 * result for JSON. setValue converts the incoming value with the TypeFactory when there is one,
 * then writes it.
 */
package com.apptimize;

import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

// One editable property of a view class: name, value type and accessor.
public class EditableProperty<V, T, A extends ReflectiveAccessor<T, V>> {
    private final String name;
    private final FieldType type;
    private final TypeFactory<T> valueType;
    private final A accessor;
    private final Class<V> viewClass;

    private EditableProperty(String name, FieldType type, TypeFactory<T> valueType, A accessor, Class<V> viewClass) {
        this.name = name;
        this.type = type;
        this.valueType = valueType;
        this.accessor = accessor;
        this.viewClass = viewClass;
    }

    public static <V, T, A extends ReflectiveAccessor<T, V>> EditableProperty<V, T, A> create(
            String name, FieldType type, TypeFactory<T> valueType, A accessor) {
        // This form takes the view class from accessor.getType().
        return new EditableProperty<V, T, A>(name, type, valueType, accessor, accessor.getType());
    }

    public static <V, T, A extends ReflectiveAccessor<T, V>> EditableProperty<V, T, A> create(
            String name, A accessor, Class<V> viewClass) {
        // This form has no FieldType or TypeFactory, so setValue passes values through
        // unconverted.
        return new EditableProperty<V, T, A>(name, null, null, accessor, viewClass);
    }

    public String getName() {
        return name;
    }

    public boolean appliesTo(View view) {
        return viewClass.isInstance(view);
    }

    // The property's current value on the view, in JSON form.
    public Object getValue(View view) throws ApptimizeException, JSONException {
        if (!appliesTo(view)) {
            // A view of the wrong class gives an ApptimizeException instead of a
            // ClassCastException.
            throw new ApptimizeException(name + " does not apply to " + view.getClass().getName());
        }
        try {
            return JSONObject.wrap(accessor.get(viewClass.cast(view)));
        } catch (RuntimeException e) {
            // Runtime failures inside the accessor are turned into an ApptimizeException that
            // carries the property name.
            throw new ApptimizeException(name + ": " + e);
        }
    }

    @SuppressWarnings("unchecked")
    public void setValue(View view, Object value) {
        // Without a TypeFactory the cast is unchecked, so a value of the wrong type fails only
        // inside accessor.set. setValue has no appliesTo check, so a view of the wrong class makes
        // viewClass.cast throw.
        T converted = valueType != null ? valueType.convert(value) : (T) value;
        accessor.set(viewClass.cast(view), converted);
    }
}
