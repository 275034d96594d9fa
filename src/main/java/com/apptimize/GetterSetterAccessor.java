/*
 * Reads a view property by calling a public no-argument getter by name and writes it through a
 * setter whose name is derived from the getter. Each access looks the method up again by
 * reflection, and any reflection failure is rethrown as IllegalStateException.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

// A view property read through a named getter and written through the matching setter.
public class GetterSetterAccessor<V, T> implements ReflectiveAccessor<T, V> {
    private final Class<V> viewClass;
    private final Class<T> valueClass;
    private final String getterName;

    private GetterSetterAccessor(Class<V> viewClass, Class<T> valueClass, String getterName) {
        this.viewClass = viewClass;
        this.valueClass = valueClass;
        this.getterName = getterName;
    }

    public static <V, T> GetterSetterAccessor<V, T> create(Class<V> viewClass, Class<T> valueClass, String getterName) {
        return new GetterSetterAccessor<V, T>(viewClass, valueClass, getterName);
    }

    private String setterName() {
        // Strips an "is" or "get" prefix and adds "set": "isChecked" gives "setChecked", "getText"
        // gives "setText"; a name with neither prefix is kept whole, so "visibility" gives
        // "setvisibility".
        int skip = getterName.startsWith("is") ? 2 : getterName.startsWith("get") ? 3 : 0;
        return "set" + getterName.substring(skip);
    }

    @Override
    public Method getMethod() throws NoSuchMethodException {
        // getMethod matches parameter types exactly, so a primitive setter needs the primitive
        // class (boolean.class, not Boolean.class) as valueClass.
        return viewClass.getMethod(setterName(), valueClass);
    }

    @Override
    public Class<V> getType() {
        return viewClass;
    }

    @Override
    public void set(V obj, T val) {
        try {
            getMethod().invoke(obj, val);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public T get(V obj) {
        try {
            // The unchecked cast is not checked here; a wrong valueClass surfaces as
            // ClassCastException where the caller uses the result.
            return (T) viewClass.getMethod(getterName).invoke(obj);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            throw new IllegalStateException(e);
        }
    }
}
