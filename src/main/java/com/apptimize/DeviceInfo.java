package com.apptimize;

// Device model and Android API level, sent with every API request.
final class DeviceInfo {
    final String model;
    final String sdkVersion;

    DeviceInfo(String model, String sdkVersion) {
        this.model = model;
        this.sdkVersion = sdkVersion;
    }

    @Override
    public String toString() {
        return model + "; Android API " + sdkVersion;
    }
}
