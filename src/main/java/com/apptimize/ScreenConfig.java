/*
 * Returns the configuration's smallest screen width, in dp.
 */
package com.apptimize;

import android.content.res.Configuration;

class ScreenConfig {
    public static int getSmallestScreenWidthDp(Configuration configuration) {
        return configuration.smallestScreenWidthDp;
    }
}
