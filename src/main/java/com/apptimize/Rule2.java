package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// One variant or audience rule of a TargetingRule, kept as its JSON.
public class Rule2 {
    private final JSONObject json;

    Rule2(JSONObject json) {
        this.json = json;
    }

    JSONObject toJson() {
        return json;
    }

    static List<Rule2> listFromJson(JSONArray array) throws JSONException {
        if (array == null) {
            return Collections.emptyList();
        }
        List<Rule2> rules = new ArrayList<Rule2>();
        for (int i = 0; i < array.length(); i++) {
            rules.add(new Rule2(array.getJSONObject(i)));
        }
        return Collections.unmodifiableList(rules);
    }

    static JSONArray listToJson(List<Rule2> rules) {
        JSONArray array = new JSONArray();
        for (Rule2 rule : rules) {
            array.put(rule.json);
        }
        return array;
    }
}
