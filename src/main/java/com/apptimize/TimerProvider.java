package com.apptimize;

import java.util.Timer;

/** Delayed tasks (on ExecutorHolder.scheduler) and timers for the SDK. */
class TimerProvider {
    DelayedTask createDelayedTask(Runnable task) {
        return new DelayedTask(ExecutorHolder.scheduler, task);
    }

    DelayedTask createTask(Runnable task) {
        return createDelayedTask(task);
    }

    Timer createTimer() {
        return new Timer(true);
    }
}
