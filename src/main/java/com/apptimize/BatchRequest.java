/*
 * Builds the "variants" event in EventBuilder's fields. create starts an empty builder, and group,
 * ids and payloads each set one field and return the same builder, so calls can be chained.
 */
package com.apptimize;

import java.util.List;
import java.util.Set;

import org.json.JSONArray;

/** The active variants and their participations after experiments were updated (group: revision, or -1). */
final class BatchRequest extends EventBuilder {
    private BatchRequest() {
        super(4, "variants");
    }

    static BatchRequest create() {
        return new BatchRequest();
    }

    BatchRequest group(int group) {
        fields.put("group", group);
        return this;
    }

    BatchRequest ids(Set<Long> ids) {
        // The set's iteration order becomes the order of the JSON array.
        fields.put("ids", new JSONArray(ids));
        return this;
    }

    BatchRequest payloads(List<Participation> payloads) {
        fields.put("participations", Participation.toJsonArray(payloads));
        return this;
    }
}
