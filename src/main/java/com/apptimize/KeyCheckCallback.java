package com.apptimize;

import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

// Receives the server's answer to one key check: hands the config to the loader and marks the key accepted.
final class KeyCheckCallback implements ResponseListener<JSONObject> {
    private final ConfigLoader loader;
    private final AtomicBoolean accepted;
    private final String keyHash;

    KeyCheckCallback(ConfigLoader loader, AtomicBoolean accepted, String keyHash) {
        this.loader = loader;
        this.accepted = accepted;
        this.keyHash = keyHash;
    }

    @Override
    public void onResponse(JSONObject config, HttpURLConnection connection) {
        loader.handleResponse(config, connection, keyHash);
        accepted.set(true);
    }

    @Override
    public void onOpen() {
    }

    @Override
    public void onFailure() {
    }

    @Override
    public void onClosed() {
    }
}
