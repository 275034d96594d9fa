/*
 * Named variable whose value is a Double; getValue casts the stored value and throws
 * ClassCastException if it holds another type.
 */
package com.apptimize;

// A named Double variable.
public class DoubleVariable extends NamedVariable {
    public DoubleVariable(String name, Double value, boolean isDefault, ActionSource source, ActionTargeting targeting) {
        super(name, value, isDefault, source, targeting);
    }

    @Override
    public Double getValue() {
        return (Double) super.getValue();
    }
}
