package com.apptimize;

import java.util.Map;

/**
 * Reports the bridge's diagnostic events through the SDK's event reporter of this process.
 */
final class BridgeEventReporter {
    void dispatch(EventType type, Map<String, Object> payload) {
        ApptimizeRuntime env = Apptimize.environment;
        if (env != null) {
            env.getEventReporter().report(type, payload);
        }
    }
}
