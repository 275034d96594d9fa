package com.apptimize;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Payload of a VARIANT_MISMATCH event: a client resolved another variant than the service process.
 */
class VariantMismatchEvent extends HashMap<String, Object> {
    final MessengerBroadcaster owner;

    VariantMismatchEvent(MessengerBroadcaster owner, String experimentName, String trackName, Object[] extraInfo,
                        long variantId, long ourVariantId) {
        this.owner = owner;
        put("experiment", experimentName);
        put("track", trackName);
        put("args", Arrays.toString(extraInfo));
        put("variantId", variantId);
        put("ourVariantId", ourVariantId);
    }
}
