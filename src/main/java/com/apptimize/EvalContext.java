/*
 * Holds, in final fields, everything an experiment evaluation reads: the property store, user and
 * default attributes, feature flags, history entries, group membership, client identity and the
 * revision of the loaded request. ExperimentManager.buildEventalContext is not involved;
 * ExperimentManager.buildEvalContext builds a new one on each load.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;
import java.util.Set;

// What experiments are evaluated against: properties, attributes, flags, history, groups, identity, revision.
public class EvalContext {
    final PropertyStore properties;
    final Map<String, Object> attributes;
    final Map<String, Object> defaultAttributes;
    final Map<String, Boolean> featureFlags;
    final List<Map<String, Object>> history;
    final Map<String, Set<String>> groups;
    final ClientIds identity;
    /**
     * Revision of the loaded request; ExperimentManager passes 0 when no client state is loaded
     * yet.
     */
    final int revision;

    public EvalContext(PropertyStore properties, Map<String, Object> attributes, Map<String, Object> defaultAttributes,
                       Map<String, Boolean> featureFlags, List<Map<String, Object>> history,
                       Map<String, Set<String>> groups, ClientIds identity, int revision) {
        this.properties = properties;
        this.attributes = attributes;
        this.defaultAttributes = defaultAttributes;
        this.featureFlags = featureFlags;
        this.history = history;
        this.groups = groups;
        this.identity = identity;
        this.revision = revision;
    }
}
