/*
 * Callback contract for a connection's responses, opening, failure and closing.
 */
package com.apptimize;

import java.net.HttpURLConnection;

public interface ResponseListener<T> {
    void onResponse(T response, HttpURLConnection urlConnection);

    void onOpen();

    void onFailure();

    void onClosed();
}
