/*
 * Holds one feature flag read from JSON: "id" and "name" are required, since getLong and getString
 * throw JSONException when they are absent, while a missing "enabled" becomes false. accept lets a
 * walk filter visit the flag.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** A feature flag of the configuration: {"id", "name", "enabled"}. */
public class FeatureFlag {
    private final long id;
    private final String name;
    private final boolean enabled;

    FeatureFlag(long id, String name, boolean enabled) {
        this.id = id;
        this.name = name;
        this.enabled = enabled;
    }

    static FeatureFlag fromJson(JSONObject json) throws JSONException {
        return new FeatureFlag(json.getLong("id"), json.getString("name"), json.optBoolean("enabled", false));
    }

    boolean accept(AcceptAllFilter filter) {
        return filter.accept(this);
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
