package com.apptimize;

// Who the client is: user id and device id (DEFAULT: not known).
final class Defaults2 {
    static final Defaults2 DEFAULT = new Defaults2(null, null);
    final String userId;
    final String deviceId;

    Defaults2(String userId, String deviceId) {
        this.userId = userId;
        this.deviceId = deviceId;
    }
}
