package com.apptimize;

// Build/deploy switches, read from Java system properties (e.g. -Dapptimize.host=...); none is fixed in code.
final class BuildFlags {
    // Server host of the SDK; null = the built-in default.
    static String defaultHost = System.getProperty("apptimize.host");
    static boolean defaultDebug = Boolean.getBoolean("apptimize.debug");
    // HTTP proxy ("host:port") used in debug mode; set by load().
    static String proxyHost;
    // Switches the live dashboard link off.
    static boolean disabled = Boolean.getBoolean("apptimize.disabled");
    // Debug file logging and extra checks.
    static boolean enabled = Boolean.getBoolean("apptimize.fileLog");
    static boolean threadChecks = Boolean.getBoolean("apptimize.threadChecks");
    static boolean trackSetters = Boolean.getBoolean("apptimize.trackSetters");

    private BuildFlags() {
    }

    static void load() {
        proxyHost = System.getProperty("apptimize.proxy");
    }
}
