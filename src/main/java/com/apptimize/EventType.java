package com.apptimize;

/** Kind of a tracked event: user/metric events and SDK diagnostics. */
public enum EventType {
    METRIC("metric"),
    SYSTEM("system"),
    INTERNAL("internal"),
    DETAILED("detailed"),
    LABELED("labeled"),
    SEQUENCE_GAP("sequence_gap"),
    UNSUPPORTED_EDITABLE_VIEW("unsupported_editable_view"),
    UNRECOGNIZED_CERTIFICATE("unrecognized_certificate"),
    STORED_CONFIG("stored_config"),
    CACHED_STATE("cached_state"),
    CHECKSUM_MISMATCH("checksum_mismatch"),
    VARIANT_MISMATCH("variant_mismatch");

    private final String key;

    EventType(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /** Prefix of the counter name under which events of this kind are counted in the results store. */
    public String getV3Prefix() {
        return key + ".";
    }
}
