/*
 * The phases an app can be in: none yet, started, resumed, or in the background.
 */
package com.apptimize;

enum AppPhase {
    NONE,
    STARTED,
    RESUMED,
    BACKGROUND
}
