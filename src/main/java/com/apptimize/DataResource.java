package com.apptimize;

// A resource carrying data of a given scheme (e.g. an image reference).
public class DataResource implements Resource {
    private final String scheme;
    private final Object value;

    public DataResource(String scheme, Object value) {
        this.scheme = scheme;
        this.value = value;
    }

    public String getScheme() {
        return scheme;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "DataResource(" + scheme + ")";
    }
}
