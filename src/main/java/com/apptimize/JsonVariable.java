package com.apptimize;

// A variable holding one JSON data entry.
public class JsonVariable extends BuildVariable {
    private final JsonData data;

    public JsonVariable(JsonData data, ActionSource source, ActionTargeting targeting) {
        super(source, targeting);
        this.data = data;
    }

    public JsonData getData() {
        return data;
    }
}
