/*
 * A NamedVariable whose value is an Integer.
 */
package com.apptimize;

// A named Integer variable.
public class IntegerVariable extends NamedVariable {
    public IntegerVariable(String name, Integer value, boolean isDefault, ActionSource source, ActionTargeting targeting) {
        super(name, value, isDefault, source, targeting);
    }

    /**
     * The cast throws ClassCastException if a non-Integer value was stored; null passes through.
     */
    @Override
    public Integer getValue() {
        return (Integer) super.getValue();
    }
}
