package com.apptimize;

/**
 * Gate of the configuration refresh: it is handed the object to refresh and says whether the app is in use.
 */
public interface RefreshGate {

    /**
     * Called once with the object that the gate may tell to refresh.
     * @param target the object to refresh
     */
    void setRefreshTarget(RefreshTarget target);

    /**
     * @return true while the app is in use.
     */
    boolean isReady();

}
