package com.apptimize;

/** Applies a configuration on the manager's serial executor. */
final class RecordEventRunnable implements Runnable {
    private final ExperimentManager2 manager;
    private final ScreenEvent screenEvent;
    private final String first;
    private final String second;
    private final boolean persist;

    RecordEventRunnable(ExperimentManager2 manager, ScreenEvent screenEvent, String first, String second, boolean persist) {
        this.manager = manager;
        this.screenEvent = screenEvent;
        this.first = first;
        this.second = second;
        this.persist = persist;
    }

    @Override
    public void run() {
        manager.recordEvent(screenEvent, first, second, persist);
    }
}
