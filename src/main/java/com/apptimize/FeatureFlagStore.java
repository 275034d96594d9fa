package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/** Feature flag states by name, set from each applied configuration. */
public class FeatureFlagStore {
    private Map<String, Boolean> flags = new HashMap<>();

    public synchronized Map<String, Boolean> getFlags() {
        return new HashMap<>(flags);
    }

    synchronized void setFlags(Map<String, Boolean> newFlags) {
        flags = new HashMap<>(newFlags);
    }
}
