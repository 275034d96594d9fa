package com.apptimize;

// Which id provider supplies the device id, and that id.
final class ProviderInfo {
    private final String providerId;
    private final String deviceId;

    ProviderInfo(String providerId, String deviceId) {
        this.providerId = providerId;
        this.deviceId = deviceId;
    }

    String getProviderId() {
        return providerId;
    }

    String getDeviceId() {
        return deviceId;
    }
}
