package com.apptimize;

import org.json.JSONObject;

/** Value of a dynamic variable in a variant; usesDefault marks the value of a variant the user is not enrolled in. */
public class ExperimentValue {
    private final String type;
    private final Object value;
    private final boolean usesDefault;

    ExperimentValue(String type, Object value, boolean usesDefault) {
        this.type = type;
        this.value = value;
        this.usesDefault = usesDefault;
    }

    /** Parses {"type", "value", "enumClass"}; type "test" is the code-block test of the variant. */
    static ExperimentValue fromJson(JSONObject json, ExperimentVariant variant) {
        String type = json.optString("type");
        if ("test".equals(type)) {
            return new VariantTest(variant.getExperimentName(), variant.getVariantName(), false, variant.getExperimentId(), variant.getVariantId());
        }
        Object value = json.isNull("value") ? null : json.opt("value");
        // A JSON number takes the variable's declared type.
        if (value instanceof Number && "double".equals(type)) {
            value = ((Number) value).doubleValue();
        } else if (value instanceof Number && "int".equals(type)) {
            value = ((Number) value).intValue();
        }
        if (json.has("enumClass")) {
            return new StringExperimentValue(type, (String) value, json.optString("enumClass"), false);
        }
        return new ExperimentValue(type, value, false);
    }

    /** The same value, marked as the default one. */
    ExperimentValue asDefault() {
        return new ExperimentValue(type, value, true);
    }

    public String getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }

    public boolean usesDefault() {
        return usesDefault;
    }
}
