/*
 * Named variable holding a boolean; getValue narrows the value, which the constructor always
 * receives as a boolean, back to Boolean.
 */
package com.apptimize;

// A named boolean variable.
public class BooleanVariable extends NamedVariable {
    public BooleanVariable(String name, boolean value, boolean isDefault, ActionSource source, ActionTargeting targeting) {
        super(name, value, isDefault, source, targeting);
    }

    @Override
    public Boolean getValue() {
        return (Boolean) super.getValue();
    }
}
