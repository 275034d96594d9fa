package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

// The resources that a rule or variant's actions use: its scope entries and the action paths.
final class ResourceRef {
    private final List<ValueEntry> scope;
    private final List<ViewPathStep> actions;

    ResourceRef(List<ValueEntry> scope, List<ViewPathStep> actions) {
        this.scope = scope == null ? Collections.<ValueEntry>emptyList() : scope;
        this.actions = actions == null ? Collections.<ViewPathStep>emptyList() : actions;
    }

    JSONObject toJson() throws JSONException {
        JSONObject scopeJson = new JSONObject();
        for (ValueEntry entry : scope) {
            scopeJson.put(entry.displayName, entry.identifier);
        }
        return new JSONObject().put("scope", scopeJson).put("actions", ViewPathStep.toJsonArray(actions));
    }

    // Every scope entry of the refs as a data resource (scheme = entry name, value = its identifier).
    static List<Resource> resolveAll(List<ResourceRef> refs) {
        List<Resource> resources = new ArrayList<Resource>();
        if (refs != null) {
            for (ResourceRef ref : refs) {
                for (ValueEntry entry : ref.scope) {
                    resources.add(new DataResource(entry.displayName, entry.identifier));
                }
            }
        }
        return resources;
    }
}
