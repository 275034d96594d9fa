package com.apptimize;

// Configuration object of the runtime (ApptimizeRuntime.getConfig); no caller reads a member of it.
public final class ApptimizeConfig {
}
