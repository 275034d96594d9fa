/*
 * Builds a fixed-size executor with one thread more than the available processors; for example, 4
 * processors give 5 core and 5 maximum threads. Its unbounded queue holds submitted tasks while
 * all threads are busy, so they are not rejected.
 */
package com.apptimize;

import android.os.Build;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class ThreadPoolProvider implements ValueSupplier<ThreadPoolExecutor> {
    @Override
    public ThreadPoolExecutor get() {
        int availableProcessors = Runtime.getRuntime().availableProcessors();
        int poolSize = availableProcessors + 1;
        ThreadPoolExecutor pool = new ThreadPoolExecutor(poolSize, poolSize, 60, TimeUnit.SECONDS, new LinkedBlockingQueue());

        // Above SDK level 8, ThreadPoolUtils.allowCoreTimeout is asked to let core threads time
        // out, using the 60-second keep-alive set above.
        if (Build.VERSION.SDK_INT > 8) {
            ThreadPoolUtils.allowCoreTimeout(pool, true);
        }

        return pool;
    }
}
