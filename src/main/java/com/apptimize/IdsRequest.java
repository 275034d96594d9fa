package com.apptimize;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

/** The active variants sent with changed parameters (attributes). */
final class IdsRequest extends EventBuilder {
    private IdsRequest() {
        // Its type is the blank one EventUploader.checkConsistency lets change the state.
        super(5, "");
    }

    static IdsRequest create() {
        return new IdsRequest();
    }

    IdsRequest ids(Set<Long> ids) {
        fields.put("ids", new JSONArray(ids));
        return this;
    }

    IdsRequest payloads(List<Participation> payloads) {
        fields.put("participations", Participation.toJsonArray(payloads));
        return this;
    }

    IdsRequest parameters(Map<String, Object> parameters) {
        setParameters(parameters);
        return this;
    }
}
