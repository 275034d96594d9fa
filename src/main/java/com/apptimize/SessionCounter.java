package com.apptimize;

import android.content.Context;

// Numbers the SDK sessions (FileLogger): the last number is kept in Prefs when they are ready.
final class SessionCounter {
    private static final String KEY = "sessionCounter";
    private final Context context;
    private int last;

    SessionCounter(Context context) {
        this.context = context;
    }

    synchronized int next() {
        Prefs prefs = Prefs.getInstance();
        if (prefs != null) {
            last = (int) Math.max(last, prefs.getLong(context, KEY, 0L));
        }
        last++;
        if (prefs != null) {
            prefs.putLong(context, KEY, last);
        }
        return last;
    }
}
