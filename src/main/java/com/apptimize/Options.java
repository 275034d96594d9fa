package com.apptimize;

/** Formatting of names in log messages. */
final class Options {
    private Options() {
    }

    static String describe(String name) {
        return name == null ? "null" : "\"" + name + "\"";
    }
}
