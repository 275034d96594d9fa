package com.apptimize;

/** Switch read by StatusLine; it stays false. */
final class ControlFlags {
    static boolean enabled;
}
