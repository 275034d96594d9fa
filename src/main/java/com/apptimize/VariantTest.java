package com.apptimize;

/** A code-block test: the variant to run is named by the variant name. */
public class VariantTest extends ExperimentValue {
    private final String testName;
    private final String variantName;
    private final Long experimentId;
    private final Long variantId;

    public VariantTest(String testName, String variantName, boolean usesDefault, Long experimentId, Long variantId) {
        super("test", variantName, usesDefault);
        this.testName = testName;
        this.variantName = variantName;
        this.experimentId = experimentId;
        this.variantId = variantId;
    }

    // A test the user is not enrolled in names no variant, so that baseline runs.
    @Override
    ExperimentValue asDefault() {
        return new ExperimentValue(getType(), null, true);
    }

    public String getTestName() {
        return testName;
    }

    public String getVariantName() {
        return variantName;
    }

    public Long getExperimentId() {
        return experimentId;
    }

    public Long getVariantId() {
        return variantId;
    }
}
