package com.apptimize;

import android.content.SharedPreferences;

// A change to the preferences, applied to an open editor before it is committed.
interface PrefsModifier {
    void modify(SharedPreferences prefs, SharedPreferences.Editor editor);
}
