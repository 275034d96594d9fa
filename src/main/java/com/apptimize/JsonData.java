package com.apptimize;

// One named JSON value of a JSON action.
public class JsonData {
    private final String name;
    private final Object value;

    public JsonData(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }
}
