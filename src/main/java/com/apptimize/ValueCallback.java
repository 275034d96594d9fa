package com.apptimize;

// Receives a value produced later.
interface ValueCallback<T> {
    void callback(T value);
}
