/*
 * Holds a build variable's name, value and default marker, which are fixed at construction and
 * only read through getters. The action source and targeting pass up to BuildVariable.
 */
package com.apptimize;

// A build variable with a name and a value.
public abstract class NamedVariable extends BuildVariable {
    private final String name;
    private final Object value;
    private final boolean isDefault;

    protected NamedVariable(String name, Object value, boolean isDefault, ActionSource source, ActionTargeting targeting) {
        super(source, targeting);
        this.name = name;
        this.value = value;
        this.isDefault = isDefault;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    public boolean isDefault() {
        return isDefault;
    }
}
