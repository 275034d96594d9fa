package com.apptimize;

import java.util.Map;

/** Told when the user participates in a variant and when an event is tracked. */
public interface ParticipationListener {
    void onParticipated(long variantId);

    void onEvent(String name, EventType eventType, Map<String, Object> data);
}
