package com.apptimize;

import android.content.SharedPreferences;

// Empty edit: running it commits the preferences (Prefs.flush).
final class FlushTask implements PrefsTask {
    FlushTask(Prefs store) {
    }

    @Override
    public void modify(SharedPreferences prefs, SharedPreferences.Editor editor) {
    }
}
