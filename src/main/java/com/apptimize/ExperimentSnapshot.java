package com.apptimize;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/** What the Session resolved for one client state: variant ids and values by name, and the specs of the enrolled variants. */
public final class ExperimentSnapshot {
    private final ClientState clientState;
    private final Map<String, Long> experimentIds;
    private final Map<String, ExperimentValue> enrolledValues;
    private final Map<String, ExperimentValue> unenrolledValues;
    private final List<ViewPathRule> specs;
    private final Map<String, Object> providerValues;

    ExperimentSnapshot(ClientState clientState, Map<String, Long> experimentIds, Map<String, ExperimentValue> enrolledValues,
                       Map<String, ExperimentValue> unenrolledValues, List<ViewPathRule> specs, Map<String, Object> providerValues) {
        this.clientState = clientState;
        this.experimentIds = Collections.unmodifiableMap(experimentIds);
        this.enrolledValues = Collections.unmodifiableMap(enrolledValues);
        this.unenrolledValues = Collections.unmodifiableMap(unenrolledValues);
        this.specs = Collections.unmodifiableList(specs);
        this.providerValues = Collections.unmodifiableMap(providerValues);
    }

    public ClientState getClientState() {
        return clientState;
    }

    /** Variant id by value name. */
    public Map<String, Long> getVariantIdsByName() {
        return experimentIds;
    }

    public Map<String, ExperimentValue> getEnrolledValues() {
        return enrolledValues;
    }

    public Map<String, ExperimentValue> getUnenrolledValues() {
        return unenrolledValues;
    }

    public List<ViewPathRule> getSpecs() {
        return specs;
    }

    /** Values of the Session's value providers at resolution time. */
    Map<String, Object> getProviderValues() {
        return providerValues;
    }
}
