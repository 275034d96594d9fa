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
        final SharedPreferences prefs = this.prefs.getPrefs(this.appContext);
        final SharedPreferences.Editor edit = prefs.edit();
        this.modifier.modify(prefs, edit);
        edit.commit();
    }
}
