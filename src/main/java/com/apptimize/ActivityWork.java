package com.apptimize;

import android.app.Activity;

/**
 * Work that needs the current Activity (see ActivityTaskRunner.enqueue).
 */
interface ActivityWork {
    void run(Activity activity);
}
