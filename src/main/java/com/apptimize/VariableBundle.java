package com.apptimize;

import java.util.List;

// Variable names paired with the runtime actions that set them.
public class VariableBundle {
    private final List<VariablePair> pairs;

    public VariableBundle(List<VariablePair> pairs) {
        this.pairs = pairs;
    }

    public List<VariablePair> getPairs() {
        return pairs;
    }
}
