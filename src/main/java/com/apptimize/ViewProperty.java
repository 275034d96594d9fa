package com.apptimize;

import android.widget.TextView;

import java.lang.reflect.Method;

// A view property read and written through direct calls; getSetterMethod() names the setter that the app may call.
public abstract class ViewProperty<V, T> implements ReflectiveAccessor<T, V> {

    public abstract Class<V> getViewClass();

    public abstract Method getSetterMethod() throws NoSuchMethodException;

    public abstract void setValue(V view, T value);

    public abstract T getValue(V view);

    @Override
    public Method getMethod() throws NoSuchMethodException {
        return getSetterMethod();
    }

    @Override
    public Class<V> getType() {
        return getViewClass();
    }

    @Override
    public void set(V obj, T val) {
        setValue(obj, val);
    }

    @Override
    public T get(V obj) {
        return getValue(obj);
    }

    // Replaces the gravity bits under mask, keeping the others.
    static void applyGravity(TextView view, int value, int mask) {
        view.setGravity((view.getGravity() & ~mask) | (value & mask));
    }
}
