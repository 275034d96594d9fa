package com.apptimize;

import java.util.List;

// A runtime action carrying JSON build data.
public class JsonAction extends RuntimeAction {
    private final List<BuildData> buildData;

    public JsonAction(long id, List<BuildData> buildData) {
        super(id);
        this.buildData = buildData;
    }

    public List<BuildData> getBuildData() {
        return buildData;
    }
}
