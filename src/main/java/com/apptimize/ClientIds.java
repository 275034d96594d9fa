package com.apptimize;

// Who the client is: user id and device id (DEFAULT: not known).
final class ClientIds {
    static final ClientIds DEFAULT = new ClientIds(null, null);
    final String userId;
    final String deviceId;

    ClientIds(String userId, String deviceId) {
        this.userId = userId;
        this.deviceId = deviceId;
    }
}
