/*
 * Maps each LogLevel ordinal to a fixed number, from 1 for VERBOSE to 5 for ERROR, with 0 for any
 * unlisted level. Each assignment has its own try, so a missing constant leaves its slot at 0
 * without stopping the rest.
 */
package com.apptimize;

class LogLevelSwitchMap {
    static final int[] ordinals = new int[ApptimizeOptions.LogLevel.values().length];

    static {
        try {
            ordinals[ApptimizeOptions.LogLevel.VERBOSE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            ordinals[ApptimizeOptions.LogLevel.DEBUG.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            ordinals[ApptimizeOptions.LogLevel.INFO.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            ordinals[ApptimizeOptions.LogLevel.WARNING.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            ordinals[ApptimizeOptions.LogLevel.ERROR.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
    }
}
