/*
 * Checks that a lifecycle listener added after an activity is already up gets a replayed start,
 * then a delayed background once the activity stops, then a resume when it comes back. startSdk is
 * the shared helper that boots the SDK and polls until its start-up has made the tracker.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** App lifecycle: the foreground/background tracker. */
@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {
    /** Starts the SDK and waits for the end of its start-up, where the lifecycle tracker is made. */
    static SdkTestSupport startSdk(String appKey) throws Exception {
        SdkTestSupport sdk = new SdkTestSupport(appKey, "{\"revision\": 1, \"experiments\": []}").start(appKey);
        // Polls at most 400 times 25 ms, about ten seconds. Callers dereference
        // Apptimize.lifecycle right after, so a slower start-up fails there.
        for (int i = 0; i < 400 && Apptimize.lifecycle == null; i++) {
            Thread.sleep(25);
        }
        return sdk;
    }

    @Test
    public void trackerFollowsForegroundAndBackgroundAfterItsDelay() throws Exception {
        startSdk("life-key");
        // setup() drives the activity through create, start and resume before the listener exists.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        final List<String> phases = new CopyOnWriteArrayList<String>();
        Apptimize.lifecycle.addListener(new LifecycleListener() {
            @Override
            public void onActivityStarted(Activity activity) {
                phases.add("started");
            }

            @Override
            public void onActivityResumed(Activity activity) {
                phases.add("resumed");
            }

            @Override
            public void onBackground() {
                phases.add("background");
            }
        });
        controller.pause().stop();
        Thread.sleep(300);
        assertEquals(Arrays.asList("started"), phases); // replayed; the background waits 600 ms
        // Waits up to 100 times 20 ms for the background entry, so the resume below comes after it
        // and the expected order is fixed.
        for (int i = 0; i < 100 && phases.size() < 2; i++) {
            Thread.sleep(20);
        }
        controller.restart().resume();
        assertEquals(Arrays.asList("started", "background", "resumed"), phases);
    }
}
