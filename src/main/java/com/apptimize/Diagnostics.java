package com.apptimize;

// An internal report channel of the runtime (errors, monitor, event bus, trackers): each report is logged.
final class Diagnostics {
    private final String name;

    Diagnostics(String name) {
        this.name = name;
    }

    void report(Object key) {
        ApptimizeLog.debug(name, "report " + key);
    }

    void report(Object key, Object detail) {
        if (detail instanceof Throwable) {
            ApptimizeLog.warn(name, "report " + key, (Throwable) detail);
        } else {
            ApptimizeLog.debug(name, "report " + key + ": " + detail);
        }
    }

    void track(Object key, Object detail) {
        ApptimizeLog.debug(name, "track " + key + ": " + detail);
    }

    void post(Object key) {
        ApptimizeLog.verbose(name, "post " + key);
    }
}
