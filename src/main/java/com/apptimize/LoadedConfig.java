/*
 * Holds the pieces of a configuration read back from the local store: the parsed config, values
 * and items by name, variant ids, the sets of variants and keys, and an extra list. The fields are
 * final, but the collections are kept exactly as passed.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;
import java.util.Set;

// A configuration read back from the local store.
final class LoadedConfig {
    final ParsedConfig config;
    final Map<String, ExperimentValue> values;
    final Map<String, ConfigItem> items;
    final Map<String, Long> variantIds;
    final Set<Long> variants;
    final Set<String> keys;
    final List<Object> extra;

    /**
     * The raw Map and List arguments go into typed fields unchecked, so wrong element types show
     * up only when entries are read.
     */
    @SuppressWarnings("unchecked")
    LoadedConfig(ParsedConfig config, Map<String, ExperimentValue> values, Map items, Map<String, Long> variantIds,
                 Set<Long> variants, Set<String> keys, List extra) {
        this.config = config;
        this.values = values;
        this.items = items;
        this.variantIds = variantIds;
        this.variants = variants;
        this.keys = keys;
        this.extra = extra;
    }
}
