package com.apptimize;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

// The audience rules of a TargetingRule.
final class AudienceFilter {
    private static final String KEY = "audiences";
    private final List<Rule2> rules;

    private AudienceFilter(List<Rule2> rules) {
        this.rules = rules;
    }

    static AudienceFilter fromJson(JSONObject json, ApptimizeRuntime runtime) throws JSONException {
        return new AudienceFilter(Rule2.listFromJson(json.optJSONArray(KEY)));
    }

    void toJson(JSONObject target) throws JSONException {
        target.put(KEY, Rule2.listToJson(rules));
    }

    List<Rule2> getRules() {
        return rules;
    }
}
