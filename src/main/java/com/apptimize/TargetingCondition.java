package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// One variant or audience rule of a TargetingRule, kept as its JSON.
public class TargetingCondition {
    private final JSONObject json;

    TargetingCondition(JSONObject json) {
        this.json = json;
    }

    JSONObject toJson() {
        return json;
    }

    /** An audience rule {"attribute", "value"}: the user's attribute, else its default, equals the value. */
    boolean matches(EvalContext context) {
        String name = json.optString("attribute");
        Object actual = context.attributes.containsKey(name) ? context.attributes.get(name) : context.defaultAttributes.get(name);
        Object expected = json.opt("value");
        if (actual instanceof Number && expected instanceof Number) {
            return Numbers.areEqual((Number) actual, (Number) expected);
        }
        return expected != null && expected.equals(actual);
    }

    /** A variant rule {"id"}: the variant it targets. */
    long getVariantId() {
        return json.optLong("id", -1);
    }

    static List<TargetingCondition> listFromJson(JSONArray array) throws JSONException {
        if (array == null) {
            return Collections.emptyList();
        }
        List<TargetingCondition> rules = new ArrayList<TargetingCondition>();
        for (int i = 0; i < array.length(); i++) {
            rules.add(new TargetingCondition(array.getJSONObject(i)));
        }
        return Collections.unmodifiableList(rules);
    }

    static JSONArray listToJson(List<TargetingCondition> rules) {
        JSONArray array = new JSONArray();
        for (TargetingCondition rule : rules) {
            array.put(rule.json);
        }
        return array;
    }
}
