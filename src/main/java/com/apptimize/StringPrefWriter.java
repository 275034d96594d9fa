/*
 * Holds a key and a string value and puts them into the SharedPreferences editor passed to
 * writeString; applying or committing that editor is left to the caller.
 */
package com.apptimize;

import android.content.SharedPreferences;

class StringPrefWriter implements PreferenceEdit {

    final Prefs store;
    final String key;
    final String value;

    StringPrefWriter(Prefs store, String key, String value) {
        this.store = store;
        this.key = key;
        this.value = value;
    }

    @Override
    public void writeString(SharedPreferences prefs, SharedPreferences.Editor editor) {
        editor.putString(key, value);
    }
}
