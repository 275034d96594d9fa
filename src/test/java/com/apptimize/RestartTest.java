package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Collections;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What the SDK keeps across a restart: its own start-up code run again on the same files. */
@RunWith(RobolectricTestRunner.class)
public class RestartTest {
    @Test
    public void userIdAttributesForcedVariantAndPendingEventsOutliveARestart() throws Exception {
        new SdkTestSupport("restart-key", EventsAndAttributesTest.CONFIG).start("restart-key");
        ExperimentManager before = Apptimize.core.getExperimentManager();
        Apptimize.core.setAttribute("color", "red");
        Apptimize.core.setAttribute("size", 3);
        Apptimize.core.setUserId("user-9");
        before.addActiveId(1011L);
        assertEquals("Hello", before.findExperiment("welcomeText").getValue());
        Long stateId = before.getStoredId();
        long sequence;
        synchronized (before) { // no upload may take the event away before the restart
            Apptimize.core.trackEvent("late", EventType.DETAILED, Collections.<String, Object>singletonMap("step", 4));
            sequence = EventsAndAttributesTest.waitForStored("late").getLong("sequence");
            before.shutdown();
        }

        // The process ends and the app starts the SDK again. The device name is given because the install id
        // shares its blank preference key with other values, so it cannot make one on a second start.
        Context context = Apptimize.core.getContext();
        Apptimize.environment = new ApptimizeRuntime(context);
        ApptimizeOptions options = new ApptimizeOptions();
        options.setDeviceName("restarted");
        new ApptimizeInitTask("restart-key", context, new Properties(), options, ApptimizeSupport.loadSettings(context)).run();
        ExperimentManager after = Apptimize.core.getExperimentManager();

        assertNotSame(before, after);
        assertEquals("red", after.getAttributes().get("color"));
        assertEquals(3, after.getAttributes().get("size"));
        assertEquals("user-9", after.getCurrentState().getUserId());
        assertEquals(stateId, after.getStoredId());
        assertTrue(after.getCurrentState().getStoredActiveIds().contains(1011L));
        assertEquals("Hello", after.findExperiment("welcomeText").getValue());
        JSONObject late = EventsAndAttributesTest.find(after.eventUploader.drainQueue(), "late");
        assertNotNull(late);
        assertEquals(4, late.getJSONObject("properties").getInt("step"));
        Apptimize.core.trackEvent("again", EventType.DETAILED, Collections.<String, Object>emptyMap());
        assertTrue(EventsAndAttributesTest.waitForStored("again").getLong("sequence") > sequence);
    }
}
