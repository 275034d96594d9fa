package com.apptimize;

// A runtime action carrying a String value.
public class StringAction extends RuntimeAction {
    private final String value;

    public StringAction(long id, String value) {
        super(id);
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
