/*
 * Parses one experiment object of the configuration into one ExperimentVariant per entry of its
 * "variants" array, copying the experiment-level id, name, cycle, phase and start time into each.
 * Each variant's values are parsed through ExperimentValue.fromJson with the variant itself passed
 * in, so a "test" value takes its experiment and variant names and ids. Its actions become
 * ViewPathStep lists, and toSpec wraps them in a ResourceRef scoped to the variant.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** One variant of one experiment of the configuration. */
public class ExperimentVariant {
    private final long experimentId;
    private final String experimentName;
    private final int cycle;
    private final int phase;
    private final Long startTime;
    private final long variantId;
    private final String variantName;
    private final double percent;
    /**
     * LinkedHashMap keeps the values in the order the JSON keys were iterated.
     */
    private final Map<String, ExperimentValue> values = new LinkedHashMap<>();
    private final List<ViewPathStep> actions;

    /**
     * Every experiment and variant field must be assigned before the values loop, because fromJson
     * reads the names and ids back from this half-built object; moving the loop up would give a
     * "test" value null names and zero ids.
     */
    private ExperimentVariant(JSONObject experiment, JSONObject variant) throws JSONException {
        experimentId = experiment.getLong("id");
        experimentName = experiment.getString("name");
        cycle = experiment.optInt("cycle", 0);
        phase = experiment.optInt("phase", 0);
        // Null rather than 0 when the experiment has no "startTime" key, so callers can tell "not
        // set" apart from a real value.
        startTime = experiment.has("startTime") ? Long.valueOf(experiment.getLong("startTime")) : null;
        variantId = variant.getLong("id");
        variantName = variant.getString("name");
        percent = variant.optDouble("percent", 0);
        JSONObject valuesJson = variant.optJSONObject("values");
        if (valuesJson != null) {
            for (java.util.Iterator<String> keys = valuesJson.keys(); keys.hasNext(); ) {
                String key = keys.next();
                values.put(key, ExperimentValue.fromJson(valuesJson.getJSONObject(key), this));
            }
        }
        JSONArray actionsJson = variant.optJSONArray("actions");
        // A variant without "actions" gets an empty list, which ExperimentsConfig uses to leave it
        // out of its spec group.
        actions = actionsJson == null ? Collections.<ViewPathStep>emptyList() : ViewPathStep.fromJsonArray(actionsJson);
    }

    /** Parses the variants of one experiment: {"id", "name", "cycle", "phase", "startTime", "variants": [{"id", "name", "percent", "values", "actions"}]}. */
    static List<ExperimentVariant> listFromJson(JSONObject experiment) throws JSONException {
        List<ExperimentVariant> variants = new ArrayList<>();
        JSONArray array = experiment.getJSONArray("variants");
        for (int i = 0; i < array.length(); i++) {
            variants.add(new ExperimentVariant(experiment, array.getJSONObject(i)));
        }
        return variants;
    }

    boolean accept(AcceptAllFilter filter) {
        return filter.accept(this);
    }

    public long getExperimentId() {
        return experimentId;
    }

    public String getExperimentName() {
        return experimentName;
    }

    public int getCycle() {
        return cycle;
    }

    public int getPhase() {
        return phase;
    }

    public Long getStartTime() {
        return startTime;
    }

    public long getVariantId() {
        return variantId;
    }

    public String getVariantName() {
        return variantName;
    }

    public String getName() {
        return variantName;
    }

    /** Share of users (0-100) assigned to this variant. */
    double getPercent() {
        return percent;
    }

    /** Variable values (and the code-block test) of this variant by name. */
    Map<String, ExperimentValue> getValues() {
        // Read-only view of the live map, not a copy; callers cannot add or replace values.
        return Collections.unmodifiableMap(values);
    }

    List<ViewPathStep> getActions() {
        return actions;
    }

    /** Reference to the resources the variant's actions use, scoped to the variant. */
    ResourceRef toSpec() {
        // The scope holds one entry, the variant name paired with its id as text: variant "B" with
        // id 42 gives ("B", "42").
        List<ValueEntry> scope = new ArrayList<>();
        scope.add(new ValueEntry(variantName, String.valueOf(variantId)));
        return new ResourceRef(scope, actions);
    }
}
