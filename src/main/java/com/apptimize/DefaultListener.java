package com.apptimize;

/**
 * No-op implementation of BaseListener.
 */
public class DefaultListener extends BaseListener {
    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {

    }
}
