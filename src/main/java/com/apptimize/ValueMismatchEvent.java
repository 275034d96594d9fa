package com.apptimize;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Payload of a CHECKSUM_MISMATCH event: a value another process computed differs from ours.
 */
class ValueMismatchEvent extends HashMap<String, Object> {
    final ServiceBridge owner;

    ValueMismatchEvent(ServiceBridge owner, String name, String key, Object[] args, long value, long ourValue) {
        this.owner = owner;
        put("name", name);
        put("key", key);
        put("args", Arrays.toString(args));
        put("value", value);
        put("ourValue", ourValue);
    }
}
