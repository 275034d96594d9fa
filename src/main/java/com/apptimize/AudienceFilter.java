/*
 * Wraps the TargetingCondition list kept under the "audiences" key; toJson writes it back under
 * the same key that fromJson reads.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

// The audience rules of a TargetingRule.
final class AudienceFilter {
    private static final String KEY = "audiences";
    private final List<TargetingCondition> rules;

    private AudienceFilter(List<TargetingCondition> rules) {
        this.rules = rules;
    }

    static AudienceFilter fromJson(JSONObject json, ApptimizeRuntime runtime) throws JSONException {
        // optJSONArray yields null when the key is missing or is not an array, and that null is
        // passed on to listFromJson as is.
        return new AudienceFilter(TargetingCondition.listFromJson(json.optJSONArray(KEY)));
    }

    void toJson(JSONObject target) throws JSONException {
        target.put(KEY, TargetingCondition.listToJson(rules));
    }

    List<TargetingCondition> getRules() {
        return rules;
    }
}
