package com.apptimize;

import android.content.Context;

// Stand-in for the import of third-party analytics events: the analytics libraries it would read are not part
// of this project, so importFrom only records whether the state cache allows tracking.
final class ThirdPartyImporter {
    private volatile boolean importing;

    static ThirdPartyImporter create(Context context, ApptimizeCore core) {
        return new ThirdPartyImporter();
    }

    void importFrom(StateCache source) {
        importing = source == null || source.getTrackingEnabled();
        ApptimizeLog.debug("ThirdPartyImporter", "third-party event import " + (importing ? "on" : "off"));
    }
}
