package com.apptimize;

// A stored action record; its content may be a VariableBundle.
public class ActionRecord {
    private final Object content;

    public ActionRecord(Object content) {
        this.content = content;
    }

    public Object getContent() {
        return content;
    }
}
