/*
 * Stores one boolean under a key as a preferences edit; modify only puts the value into the editor
 * it receives, so it takes effect once that editor is applied.
 */
package com.apptimize;

import android.content.SharedPreferences;

// Edit that stores one boolean preference.
final class BooleanPutter implements PrefsTask {
    private final String key;
    private final boolean value;

    BooleanPutter(Prefs store, String key, boolean value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public void modify(SharedPreferences prefs, SharedPreferences.Editor editor) {
        editor.putBoolean(key, value);
    }
}
