/*
 * Applies a PrefsModifier's changes to the SharedPreferences that Prefs returns for the given
 * context. The modifier reads the current values and writes through one editor. commit then stores
 * the changes synchronously on the thread running the task.
 */
package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;

class PreferencesEditTask implements Runnable {
    final Context appContext;
    final PrefsModifier modifier;
    final Prefs prefs;

    PreferencesEditTask(final Prefs prefs, final Context appContext, final PrefsModifier modifier) {
        this.prefs = prefs;
        this.appContext = appContext;
        this.modifier = modifier;
    }

    @Override
    public void run() {
        final SharedPreferences preferences = this.prefs.getPrefs(this.appContext);
        final SharedPreferences.Editor edit = preferences.edit();
        this.modifier.modify(preferences, edit);
        edit.commit();
    }
}
