package com.apptimize;

/** A string value that stands for a constant of an enum class. */
public class StringExperimentValue extends ExperimentValue {
    private final String enumClass;

    StringExperimentValue(String type, String value, String enumClass, boolean usesDefault) {
        super(type, value, usesDefault);
        this.enumClass = enumClass;
    }

    @Override
    ExperimentValue asDefault() {
        return new StringExperimentValue(getType(), (String) getValue(), enumClass, true);
    }

    public String getEnumClass() {
        return enumClass;
    }
}
