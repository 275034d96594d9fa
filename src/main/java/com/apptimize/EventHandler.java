package com.apptimize;

/**
 * Callback that receives experiment results.
 */
public interface EventHandler {

    /**
     * Called with an experiment result.
     * @param experimentResult the result
     */
    void onResult(ExperimentResult experimentResult);

    /**
     * @return true if the handler is ready.
     */
    boolean isReady();

}
