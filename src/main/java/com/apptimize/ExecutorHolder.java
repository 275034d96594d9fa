/*
 * Holds process-wide executors created at class load. There is one single-thread scheduler and two
 * separate single-thread executors, each running its own tasks one at a time in submission order.
 * A worker pool is built by Dispatcher.createExecutor with a ThreadPoolProvider.
 */
package com.apptimize;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

public class ExecutorHolder {
    public static final String TAG = ExecutorHolder.class.getSimpleName();

    public static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    public static final ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();
    public static final ExecutorService serialExecutor = Executors.newSingleThreadExecutor();

    public static final ThreadPoolExecutor workerPool = Dispatcher.createExecutor(TAG, null, new ThreadPoolProvider());

}
