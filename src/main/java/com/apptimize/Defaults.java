/*
 * Holds the shared-preferences mode as a mutable static, starting at multi-process.
 */
package com.apptimize;

import android.content.Context;

class Defaults {

    public static int prefsMode = Context.MODE_MULTI_PROCESS;
}
