package com.apptimize;

/**
 * Told whether the service granted this process the active slot (see ServiceBridge.requestStatus).
 */
interface StatusListener {
    void onActivated();

    void onDeactivated();
}
