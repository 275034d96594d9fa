package com.apptimize;

// The current user's id (the app-set user id, else the device id of a new user), and the id of the built-in device id provider.
final class IdProvider {
    private static final String DEFAULT_ID = "default";

    static String getDefaultId() {
        return DEFAULT_ID;
    }

    static String getUserId() {
        ApptimizeRuntime runtime = Apptimize.environment;
        return runtime == null ? null : runtime.getUserIdProvider().getBucketingId();
    }
}
