/*
 * Steps read from JSON carry only a class name, so matchScore compares classes by exact name or,
 * through the view step's component class, by superclass name. Scores add 2 for an exact class, 1
 * for a superclass, 2 for a matching id and 1 for a matching index.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// One step of a view path: a component class with optional id and index. Rules hold parsed ones,
// views hold interned ones (ComponentCache); matchScore tells how well a rule step fits a view step.
public class ViewPathStep {
    private static final String CLASS = "class";
    private static final String ID = "id";
    private static final String INDEX = "index";
    private final ComponentDescriptor descriptor;

    ViewPathStep(ComponentDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    static List<ViewPathStep> fromJsonArray(JSONArray array) throws JSONException {
        List<ViewPathStep> parsers = new ArrayList<ViewPathStep>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            // A missing or JSON-null id or index becomes null, which matchScore treats as a
            // wildcard.
            String id = json.isNull(ID) ? null : json.getString(ID);
            Integer index = json.isNull(INDEX) ? null : json.getInt(INDEX);
            // The class key is required, and getString throws JSONException when it is absent; the
            // component class stays null because a parsed step refers to no loaded class.
            parsers.add(new ViewPathStep(new ComponentDescriptor(null, json.getString(CLASS), index, id)));
        }
        return parsers;
    }

    static JSONArray toJsonArray(List<ViewPathStep> parsers) throws JSONException {
        JSONArray array = new JSONArray();
        for (ViewPathStep parser : parsers) {
            array.put(parser.toJson());
        }
        return array;
    }

    static JSONArray describe(List<ViewPathStep> parsers) throws JSONException {
        return toJsonArray(parsers);
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(CLASS, descriptor.className);
        // A null id or index leaves its key out, since JSONObject.put with null removes the
        // mapping; fromJsonArray reads that back as null.
        json.put(ID, descriptor.componentId);
        json.put(INDEX, descriptor.index);
        return json;
    }

    // Negative when this (rule) step does not match the given (view) step; higher is more specific.
    int matchScore(ViewPathStep component, RuleContext context) {
        ComponentDescriptor other = component.descriptor;
        int score = classScore(other);
        if (score < 0) {
            return -1;
        }
        // An empty id counts as no id, so it matches any view id.
        if (descriptor.componentId != null && descriptor.componentId.length() > 0) {
            if (!descriptor.componentId.equals(other.componentId)) {
                return -1;
            }
            score += 2;
        }
        if (descriptor.index != null) {
            if (!descriptor.index.equals(other.index)) {
                return -1;
            }
            score += 1;
        }
        // Example: a rule step for class X with id "title" against a view step of class X with id
        // "title" scores 2 + 2 = 4; against a view whose class extends X it scores 1 + 2 = 3.
        return score;
    }

    private int classScore(ComponentDescriptor other) {
        if (descriptor.className.equals(other.className)) {
            return 2;
        }
        // Walks from the view's class up to Object, comparing fully qualified names; a step
        // without a component class, such as one parsed from JSON, stops at once.
        for (Class<?> c = other.componentClass; c != null; c = c.getSuperclass()) {
            if (descriptor.className.equals(c.getName())) {
                return 1;
            }
        }
        return -1;
    }

    @Override
    public String toString() {
        return descriptor.className + "#" + descriptor.componentId + "[" + descriptor.index + "]";
    }
}
