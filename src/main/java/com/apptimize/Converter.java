package com.apptimize;

import org.json.JSONException;

// Turns a data resource's value of type S into a T.
public interface Converter<S, T> {
    Class<S> getType();

    T accept(S value) throws JSONException;
}
