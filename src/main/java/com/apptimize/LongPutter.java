/*
 * Writes one long under a key as part of a SharedPreferences edit; committing or applying the
 * editor is left to whoever runs it.
 */
package com.apptimize;

import android.content.SharedPreferences;

// Edit that stores one long preference.
final class LongPutter implements PrefsTask {
    private final String key;
    private final long value;

    /**
     * The Prefs argument is not kept.
     */
    LongPutter(Prefs store, String key, long value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public void modify(SharedPreferences prefs, SharedPreferences.Editor editor) {
        editor.putLong(key, value);
    }
}
