package com.apptimize;

import java.io.IOException;

/**
 * Lock around the preference storage: lock() and unlock() run onStart() and onStop().
 */
public abstract class PreferencesLock {
    public abstract void onStart() throws IOException;

    public abstract void onStop() throws IOException;

    public void lock() throws IOException {
        onStart();
    }

    public void unlock() throws IOException {
        onStop();
    }
}
