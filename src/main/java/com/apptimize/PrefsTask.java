package com.apptimize;

// A preference edit queued through Prefs.enqueue.
interface PrefsTask extends PrefsModifier {
}
