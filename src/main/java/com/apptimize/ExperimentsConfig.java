/*
 * Turns a whole configuration JSON into read-only lists of variants, feature flags and targeting
 * rules plus a map of group members, keeping the raw object for toJson. The constructor also
 * builds a SpecGroup from the variants that carry actions. walk visits variants, then features,
 * then the spec group, then rules, and stops at the first node a filter rejects. getVariants and
 * getResourceRefs each run such a walk with a collector filling a fresh list.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A parsed experiments configuration:
 * {"revision", "uploadTargets": [..], "experiments": [..], "features": [..], "rules": [..], "groups": {group: [member..]}}.
 */
public class ExperimentsConfig extends LoadRequest {
    private final JSONObject source;
    private final List<ExperimentVariant> variants;
    private final List<FeatureFlag> features;
    private final List<TargetingRule> rules;
    private final Map<String, Set<String>> groups;
    private final SpecGroup specs;

    private ExperimentsConfig(JSONObject source, int revision, List<String> uploadTargets, List<ExperimentVariant> variants,
                        List<FeatureFlag> features, List<TargetingRule> rules, Map<String, Set<String>> groups) {
        super(revision, uploadTargets);
        this.source = source;
        this.variants = Collections.unmodifiableList(variants);
        this.features = Collections.unmodifiableList(features);
        this.rules = Collections.unmodifiableList(rules);
        this.groups = Collections.unmodifiableMap(groups);
        // Only variants with at least one action get a ResourceRef; with no actions anywhere the
        // SpecGroup is built from an empty list.
        List<ResourceRef> refs = new ArrayList<>();
        for (ExperimentVariant variant : variants) {
            if (!variant.getActions().isEmpty()) {
                refs.add(variant.toSpec());
            }
        }
        this.specs = new SpecGroup(refs);
    }

    public static ExperimentsConfig fromJson(JSONObject json, ApptimizeRuntime runtime) throws JSONException, ConfigException {
        // Checked first, so a configuration without the key fails with ConfigException before
        // anything else is parsed.
        if (!json.has("experiments")) {
            throw new ConfigException("Configuration without experiments");
        }
        List<String> targets = new ArrayList<>();
        JSONArray urls = json.optJSONArray("uploadTargets");
        // The null check in the loop condition makes a missing "uploadTargets" array give an empty
        // list; a non-string entry throws JSONException.
        for (int i = 0; urls != null && i < urls.length(); i++) {
            targets.add(urls.getString(i));
        }
        List<ExperimentVariant> variants = new ArrayList<>();
        JSONArray experiments = json.getJSONArray("experiments");
        for (int i = 0; i < experiments.length(); i++) {
            // Experiments are flattened: each one adds all its variants in order, so the list
            // holds variants of every experiment, not one entry per experiment.
            variants.addAll(ExperimentVariant.listFromJson(experiments.getJSONObject(i)));
        }
        List<FeatureFlag> features = new ArrayList<>();
        JSONArray featuresJson = json.optJSONArray("features");
        for (int i = 0; featuresJson != null && i < featuresJson.length(); i++) {
            features.add(FeatureFlag.fromJson(featuresJson.getJSONObject(i)));
        }
        List<TargetingRule> rules = new ArrayList<>();
        JSONArray rulesJson = json.optJSONArray("rules");
        for (int i = 0; rulesJson != null && i < rulesJson.length(); i++) {
            rules.add(TargetingRule.fromJson(rulesJson.getJSONObject(i), runtime));
        }
        Map<String, Set<String>> groups = new HashMap<>();
        JSONObject groupsJson = json.optJSONObject("groups");
        if (groupsJson != null) {
            for (java.util.Iterator<String> keys = groupsJson.keys(); keys.hasNext(); ) {
                String group = keys.next();
                // Each group value must be an array, else getJSONArray throws JSONException;
                // repeated member names collapse into one entry of the set.
                JSONArray members = groupsJson.getJSONArray(group);
                Set<String> set = new HashSet<>();
                for (int i = 0; i < members.length(); i++) {
                    set.add(members.getString(i));
                }
                groups.put(group, set);
            }
        }
        // A missing "revision" becomes 0; the original JSON object is kept as given and returned
        // by toJson.
        return new ExperimentsConfig(json, json.optInt("revision", 0), targets, variants, features, rules, groups);
    }

    JSONObject toJson() {
        return source;
    }

    /** Walks the configuration; stops when the filter rejects a node. */
    boolean walk(AcceptAllFilter filter) {
        // Order of visits is variants, features, spec group, rules; a false anywhere returns at
        // once, so later nodes are never shown to the filter.
        for (ExperimentVariant variant : variants) {
            if (!variant.accept(filter)) {
                return false;
            }
        }
        for (FeatureFlag feature : features) {
            if (!feature.accept(filter)) {
                return false;
            }
        }
        if (!filter.accept(specs)) {
            return false;
        }
        for (TargetingRule rule : rules) {
            if (!rule.accept(filter)) {
                return false;
            }
        }
        return true;
    }

    public ExperimentVariant getVariant(long variantId) {
        // Linear scan returning the first variant with the id, or null when none matches.
        for (ExperimentVariant variant : variants) {
            if (variant.getVariantId() == variantId) {
                return variant;
            }
        }
        return null;
    }

    public List<ExperimentVariant> getVariants() {
        // Builds a new list on every call by walking with an ExperimentCollector.
        List<ExperimentVariant> list = new ArrayList<>();
        walk(new ExperimentCollector(this, list));
        return list;
    }

    List<FeatureFlag> getFeatures() {
        return features;
    }

    List<TargetingRule> getRules() {
        return rules;
    }

    Map<String, Set<String>> getGroups() {
        return groups;
    }

    /** Timestamped events carried by the configuration: none in this format. */
    public List<TimestampedJsonSource> getEvents() {
        // Always the same empty list, whatever the JSON held.
        return Collections.emptyList();
    }

    @Override
    public List<ResourceRef> getResourceRefs() {
        // A new list per call, filled by a StyleCollector during a full walk.
        List<ResourceRef> refs = new ArrayList<>();
        walk(new StyleCollector(this, refs));
        return refs;
    }
}
