package com.apptimize;

import java.util.ArrayList;
import java.util.List;

// The client's identity and the keys (config server hosts) its config loader checks: the proxy host if set, else the configured host.
public class ClientIdentity {
    private final ApptimizeRuntime runtime;
    private final String proxyHost;
    private StoredConfig config;
    private ConfigLoader loader;

    public ClientIdentity(ApptimizeRuntime runtime, String proxyHost) {
        this.runtime = runtime;
        this.proxyHost = proxyHost;
        this.config = initialConfig();
    }

    private StoredConfig initialConfig() {
        List<String> keys = new ArrayList<String>();
        String key = proxyHost != null ? proxyHost : BuildFlags.defaultHost;
        if (key != null) {
            keys.add(key);
        }
        return new StoredConfig(keys);
    }

    synchronized void register(ConfigLoader loader) {
        this.loader = loader;
    }

    synchronized StoredConfig getConfig() {
        return config;
    }

    // Back to the initial keys; the loader re-applies its interval.
    void reset() {
        ConfigLoader current;
        synchronized (this) {
            config = initialConfig();
            current = loader;
        }
        if (current != null) {
            current.resolveInterval();
        }
    }

    ClientIds getIdentity() {
        UserIdProvider ids = runtime.getUserIdProvider();
        return new ClientIds(ids.getUserId(), ids.getDeviceId());
    }
}
