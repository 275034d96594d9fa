/*
 * Builds the event that lists added actions: create() gives an empty builder, and actions() writes
 * the steps as a JSON array under "actions" and returns the same builder so calls chain.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONException;

/** The actions (UI components) that were added. */
final class ActionListRequest extends EventBuilder {
    private ActionListRequest() {
        super(6, "actions");
    }

    static ActionListRequest create() {
        return new ActionListRequest();
    }

    ActionListRequest actions(List<ViewPathStep> actions) {
        try {
            fields.put("actions", ViewPathStep.toJsonArray(actions));
        } catch (JSONException e) {
            // A JSON failure becomes an unchecked IllegalArgumentException, so callers need no
            // checked handling.
            throw new IllegalArgumentException(e);
        }
        return this;
    }
}
