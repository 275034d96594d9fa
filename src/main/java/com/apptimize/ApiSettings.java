package com.apptimize;

import android.content.Context;

// Settings of the server API kept for this app: the API host and whether the dashboard link starts suspended.
final class ApiSettings implements ApiConfig {
    private final Context context;
    private final String storeKey;

    ApiSettings(Context context, String storeKey, ApptimizeRuntime env) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.storeKey = storeKey;
    }

    // Base URL of the API: the configured host (BuildFlags.defaultHost), https unless a scheme is given; null if none.
    String getHost() {
        String host = BuildFlags.defaultHost;
        if (host == null || host.length() == 0) {
            return null;
        }
        return host.contains("://") ? host : "https://" + host;
    }

    // True when the dashboard link was left suspended.
    boolean isSuspended() {
        Prefs prefs = Prefs.getInstance();
        return prefs != null && prefs.getBoolean(context, storeKey + ".suspended", false);
    }
}
