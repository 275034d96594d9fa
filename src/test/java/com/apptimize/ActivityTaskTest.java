/*
 * Checks that a Runnable submitted to the view instrumentation's task runner once the SDK has
 * started waits until an Activity is set up, then runs exactly once on the test thread.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Work queued for an Activity (ActivityTaskRunner) runs on its UI thread once it resumes. */
@RunWith(RobolectricTestRunner.class)
public class ActivityTaskTest {
    @Test
    public void workQueuedForAnActivityRunsWhenItResumes() throws Exception {
        LifecycleTest.startSdk("task-key");
        final List<Thread> ran = new CopyOnWriteArrayList<Thread>();
        Apptimize.viewInstrumentation.taskRunner.submit(new Runnable() {
            @Override
            public void run() {
                ran.add(Thread.currentThread());
            }
        });
        // No Activity has resumed yet, so the work must still be waiting.
        assertTrue(ran.isEmpty());
        // setup() takes the Activity through create, start and resume, which releases the queued
        // work.
        Robolectric.buildActivity(Activity.class).setup();
        assertEquals(1, ran.size());
        assertSame(Thread.currentThread(), ran.get(0)); // the Activity's UI thread
    }
}
