package com.apptimize;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

/** Resolves the experiment groups of this client from the stored membership (SettingsStore). */
public class ExperimentResolver {
    private final SettingsStore settings;

    public ExperimentResolver(LocalStore store, ApptimizeRuntime runtime, ApiClient apiClient, TaskDispatcher dispatcher, ThreadPoolExecutor executor) {
        this.settings = new SettingsStore(store);
    }

    public void addListener(ResolverListener listener) {
        settings.listeners.add(listener);
    }

    /** The provider of the last applied revision. */
    public ValueProvider<Long> getProvider() {
        return new LongValueEntry(settings);
    }

    public SettingsStore getSettings() {
        return settings;
    }

    public Map<String, Set<String>> getGroupMembership() {
        return settings.getGroups();
    }
}
