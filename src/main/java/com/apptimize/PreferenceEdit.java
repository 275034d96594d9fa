package com.apptimize;

import android.content.SharedPreferences;

// A preference edit whose change is written by writeString.
interface PreferenceEdit extends PrefsTask {
    void writeString(SharedPreferences prefs, SharedPreferences.Editor editor);

    @Override
    default void modify(SharedPreferences prefs, SharedPreferences.Editor editor) {
        writeString(prefs, editor);
    }
}
