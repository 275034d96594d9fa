package com.apptimize;

/** Creates values of type T. */
interface ValueFactory<T> {
    T create();
}
