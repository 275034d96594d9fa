/*
 * Reads and sets a LinearLayout's gravity, either directly or through the reflective setter
 * setGravity(int).
 */
package com.apptimize;

import android.widget.LinearLayout;

import java.lang.reflect.Method;

// The gravity of a LinearLayout.
public class LinearLayoutGravityProperty extends ViewProperty<LinearLayout, Integer> {

    @Override
    public Class<LinearLayout> getViewClass() {
        return LinearLayout.class;
    }

    @Override
    public Method getSetterMethod() throws NoSuchMethodException {
        // getMethod finds only public methods and throws NoSuchMethodException when there is none.
        return LinearLayout.class.getMethod("setGravity", int.class);
    }

    @Override
    public void setValue(LinearLayout view, Integer value) {
        // Unboxing a null value throws NullPointerException.
        view.setGravity(value);
    }

    @Override
    public Integer getValue(LinearLayout view) {
        return view.getGravity();
    }
}
