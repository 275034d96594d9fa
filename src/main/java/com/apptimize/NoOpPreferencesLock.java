/*
 * Satisfies PreferencesLock with empty hooks, so lock() and unlock() do nothing.
 */
package com.apptimize;

/**
 * No-op implementation of PreferencesLock.
 */
public class NoOpPreferencesLock extends PreferencesLock {
    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {

    }
}
