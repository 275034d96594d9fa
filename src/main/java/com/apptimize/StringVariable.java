/*
 * A NamedVariable whose value is a String; getValue narrows the inherited value by a cast.
 */
package com.apptimize;

// A named String variable.
public class StringVariable extends NamedVariable {
    public StringVariable(String name, String value, boolean isDefault, ActionSource source, ActionTargeting targeting) {
        super(name, value, isDefault, source, targeting);
    }

    @Override
    public String getValue() {
        return (String) super.getValue();
    }
}
