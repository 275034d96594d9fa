/*
 * Gives callers one static entry point that starts the SDK through Apptimize.start.
 */
package com.apptimize;

public class ApptimizeStarter {
    public static void startApptimize() {
        Apptimize.start();
    }
}
