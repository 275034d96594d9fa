/*
 * Builds a JSON description of one view as soon as it is created: its numeric id, its resource
 * entry name when one resolves, its visibility, its alpha and its content description.
 */
package com.apptimize;

import android.content.res.Resources;
import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

// Identifying details of a view for the editor.
class ViewJson extends JSONObject {
    final ViewNode owner;
    final View view;

    ViewJson(ViewNode owner, View view) {
        super();
        this.owner = owner;
        this.view = view;
        try {
            put("id", view.getId());
            // Views with NO_ID have no resource to look up.
            if (view.getId() != View.NO_ID) {
                try {
                    put("idName", view.getResources().getResourceEntryName(view.getId()));
                } catch (Resources.NotFoundException e) {
                    // generated id: no name
                }
            }
            put("visibility", view.getVisibility());
            // Alpha is a float, widened to double for JSONObject.
            put("alpha", (double) view.getAlpha());
            if (view.getContentDescription() != null) {
                put("contentDescription", view.getContentDescription().toString());
            }
        } catch (JSONException e) {
            // On a JSON failure the object keeps whatever keys had already been put.
            ApptimizeLog.warn(ViewNode.TAG, "Cannot describe view", e);
        }
    }
}
