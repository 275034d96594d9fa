package com.apptimize;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/** DelayedTask: one pending run, moved sooner by schedule and later by rescheduleIfLater; armed again once fired. */
public class DelayedTaskTest {
    final AtomicInteger runs = new AtomicInteger();
    final DelayedTask task = new DelayedTask(new ScheduledThreadPoolExecutor(1), new Runnable() {
        @Override
        public void run() {
            runs.incrementAndGet();
        }
    });

    @Test
    public void scheduleKeepsTheSoonerRunAndFiresAgainOnlyAfterItHasRun() throws Exception {
        task.schedule(2000);
        task.schedule(50);     // sooner: replaces the pending run
        task.schedule(2000);   // later: the pending run stays
        Thread.sleep(400);
        assertEquals(1, runs.get());
        task.triggerNow();     // the runner marked it dirty: armed again
        Thread.sleep(200);
        assertEquals(2, runs.get());
        task.schedule(300);
        task.cancel();
        task.schedule(0);
        Thread.sleep(500);
        assertEquals("cancelled for good", 2, runs.get());
    }

    @Test
    public void rescheduleIfLaterPushesThePendingRunBackButNeverForward() throws Exception {
        task.schedule(50);
        task.rescheduleIfLater(600);
        task.rescheduleIfLater(100);
        Thread.sleep(350);
        assertEquals(0, runs.get());
        Thread.sleep(600);
        assertEquals(1, runs.get());
        task.rescheduleIfLater(0);
        Thread.sleep(200);
        assertEquals("fires again once it has run", 2, runs.get());
    }
}
