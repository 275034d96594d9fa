/*
 * Static helpers for StoredConfigReader.parseConfig. One filters the request's items down to a key
 * set, and the other records a stored entry under its name.
 */
package com.apptimize;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

// Helpers of StoredConfigReader: pick the request items by key, and record a named stored value.
final class StoredConfigHelpers {
    static Map<String, ConfigItem> collectMatching(ParsedConfig config, Set<String> keys) {
        // A LinkedHashMap keeps request order. If two items share a key, the later item replaces
        // the earlier one but keeps its position.
        Map<String, ConfigItem> matching = new LinkedHashMap<String, ConfigItem>();
        if (config.getRequest() instanceof ListRequest) {
            for (ConfigItem item : ((ListRequest) config.getRequest()).getItems()) {
                if (keys.contains(item.getKey())) {
                    matching.put(item.getKey(), item);
                }
            }
        }
        return matching;
    }

    static void putNamedEntry(ConfigEntry entry, Map<String, ExperimentValue> values, Map<String, Long> variantIds) {
        values.put(entry.name, new ExperimentValue(entry.type, entry.value, false));
        variantIds.put(entry.name, entry.variant.getId());
    }
}
