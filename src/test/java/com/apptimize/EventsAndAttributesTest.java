/*
 * Tests event tracking, metrics, attributes and the user id on one SDK started once for the class
 * with a single-experiment configuration. Helpers read the SDK's SQLite events through a second
 * DatabaseHelper opened on first use, search event lists by name, and poll a condition every 50 ms
 * for up to 15 seconds. The upload test reads the JSON bodies SdkTestSupport saves in its uploads
 * folder and then waits for the event to leave the local store.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Events, metrics, attributes and the user id, from Apptimize.setup against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EventsAndAttributesTest {
    /**
     * original has percent 0 and variant1 100, so every user lands in variant1.
     */
    static final String CONFIG = "{\"revision\": 1, \"uploadTargets\": [\"%SERVER%/api/upload\"], \"experiments\": ["
            + "{\"id\": 101, \"name\": \"Welcome text\", \"variants\": ["
            + "{\"id\": 1011, \"name\": \"original\", \"percent\": 0, \"values\": {\"welcomeText\": {\"type\": \"string\", \"value\": \"Hello\"}}},"
            + "{\"id\": 1012, \"name\": \"variant1\", \"percent\": 100, \"values\": {\"welcomeText\": {\"type\": \"string\", \"value\": \"Welcome\"}}}]}]}";
    private static SdkTestSupport sdk;

    @Before
    public void start() throws Exception {
        // Static and set once, so only the first test starts the SDK and the rest reuse it.
        if (sdk == null) {
            sdk = new SdkTestSupport("events-key", CONFIG).start("events-key");
        }
    }

    @Test
    public void trackedEventsAndMetricsAreStoredWithTheirData() throws Exception {
        ExperimentManager manager = Apptimize.core.getExperimentManager();
        // While the test holds the manager no upload can take the stored events away.
        synchronized (manager) {
            Map<String, Object> data = new HashMap<String, Object>();
            data.put("price", 3);
            Apptimize.core.trackEvent("bought", EventType.DETAILED, data);
            Apptimize.core.trackEvent("viewed", EventType.DETAILED, Collections.<String, Object>singletonMap("items", 2));
            // Goes through the manager instead of the core, and is expected to be stored like the
            // tracked events.
            manager.recordEventProperties("opened", Collections.<String, Object>singletonMap("tab", "home"));
            // setNumber and addNumber are expected to be stored as events whose category is
            // metric.
            Apptimize.core.setNumber("score", 5);
            Apptimize.core.addNumber("coins", 2);
            // Runs a FlushRunnable on this thread before the waits below.
            new FlushRunnable().run();

            assertEquals(3, waitForStored("bought").getJSONObject("properties").getInt("price"));
            assertEquals(2, waitForStored("viewed").getJSONObject("properties").getInt("items"));
            assertEquals("home", waitForStored("opened").getJSONObject("properties").getString("tab"));
            assertEquals("metric", waitForStored("score").getString("category"));
            assertEquals("metric", waitForStored("coins").getString("category"));
            // Sequence numbers follow call order, so viewed, tracked second, has the higher one.
            assertTrue(waitForStored("viewed").getLong("sequence") > waitForStored("bought").getLong("sequence"));
        }
    }

    @Test
    public void aNullEventNameIsRefused() throws Exception {
        try {
            Apptimize.core.trackEvent(null, EventType.DETAILED, new HashMap<String, Object>());
            fail("a null event name was accepted");
        } catch (NullPointerException expected) {
            // refused, as trackEventWithType says
        }
        // After the refused call, gives any queued work time to land, then checks that no stored
        // namedEvent lacks a name.
        Thread.sleep(300);
        for (JSONObject event : Apptimize.core.getExperimentManager().eventUploader.drainQueue()) {
            assertTrue(event.toString(), !"namedEvent".equals(event.getString("type")) || event.has("name"));
        }
    }

    @Test
    public void attributesAreSetByScopeAndOnlyAChangedOneRerunsTargeting() {
        ExperimentManager manager = Apptimize.core.getExperimentManager();
        Apptimize.core.setAttribute("color", "red");
        ExperimentSnapshot snapshot = manager.getCurrentSnapshot();
        // Setting the same value again keeps the same snapshot object, so targeting did not run.
        Apptimize.core.setAttribute("color", "red");
        assertSame(snapshot, manager.getCurrentSnapshot());
        Apptimize.core.setAttribute("size", 3);
        // A new attribute produces a new snapshot.
        assertNotSame(snapshot, manager.getCurrentSnapshot());

        Apptimize.core.setScopedAttributes(AttributeScope.DEFAULT, Collections.<String, Object>singletonMap("tier", "free"));
        Apptimize.core.setScopedAttribute(AttributeScope.DEFAULT, "trial", true);
        assertEquals("free", Apptimize.core.getScopeAttributes(AttributeScope.DEFAULT).get("tier"));
        assertEquals(true, Apptimize.core.getScopeAttributes(AttributeScope.DEFAULT).get("trial"));
        // Scoped attributes wait in their scope until applyScope, which leaves the scope empty.
        Apptimize.core.applyScope(AttributeScope.DEFAULT);
        assertTrue(Apptimize.core.getScopeAttributes(AttributeScope.DEFAULT).isEmpty());
        // Applying the scope keeps the earlier color and size.
        assertEquals("red", manager.getAttributes().get("color"));
        assertEquals(3, manager.getAttributes().get("size"));
    }

    @Test
    public void anUploadSendsTheStoredEventsAttributesAndUserIdToTheServerAndDropsThemLocally() throws Exception {
        Apptimize.core.trackEvent("paid", EventType.DETAILED, Collections.<String, Object>singletonMap("amount", 9));
        Apptimize.core.setAttribute("plan", "gold");
        Apptimize.core.setUserId("user-7");
        // Waits for the event in SQLite before asking for an upload, so it is part of the batch.
        waitForStored("paid");

        Apptimize.core.getExperimentManager().uploadPending();

        JSONObject upload = waitForUpload("paid");
        assertEquals("user-7", upload.getString("userId"));
        // The attribute set as plan is uploaded under the key user.plan.
        assertEquals("gold", upload.getJSONObject("attributes").getString("user.plan"));
        JSONObject paid = find(upload.getJSONArray("events"), "paid");
        assertEquals(9, paid.getJSONObject("properties").getInt("amount"));
        // Polls until the uploaded event is gone from the local store.
        waitUntil(() -> find(stored(), "paid") == null);
    }

    // The events in the SDK's SQLite file, read through a second DatabaseHelper on that file.
    private static LocalStore files;

    static synchronized List<JSONObject> stored() {
        if (files == null) {
            // The SDK's own context: Robolectric gives each later test a new application with other folders.
            files = DatabaseHelper.create(Apptimize.core.getContext(), StoreNames.primary, ExecutorHolder.workerPool);
        }
        TransactionHandle reader = files.getDatabase().openReader();
        // The reader is finished even if readAll throws.
        try {
            return reader.readAll();
        } finally {
            reader.finish();
        }
    }

    static JSONObject waitForStored(String name) throws Exception {
        // Polls until the event is found, then reads the store once more to return it.
        waitUntil(() -> find(stored(), name) != null);
        return find(stored(), name);
    }

    private JSONObject waitForUpload(String name) throws Exception {
        // A one-element array lets the lambda hand out its result; each matching body overwrites
        // it, so the last matching file listed is returned.
        JSONObject[] found = new JSONObject[1];
        waitUntil(() -> {
            for (File file : sdk.uploads.listFiles()) {
                JSONObject body = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
                if (find(body.getJSONArray("events"), name) != null) {
                    found[0] = body;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Returns the first event whose name matches, or null; an event with no name reads as an empty
     * string through optString.
     */
    static JSONObject find(Iterable<JSONObject> events, String name) {
        for (JSONObject event : events) {
            if (name.equals(event.optString("name"))) {
                return event;
            }
        }
        return null;
    }

    private static JSONObject find(JSONArray events, String name) {
        for (int i = 0; i < events.length(); i++) {
            if (name.equals(events.optJSONObject(i).optString("name"))) {
                return events.optJSONObject(i);
            }
        }
        return null;
    }

    static void waitUntil(Callable<Boolean> condition) throws Exception {
        // The condition is checked before the deadline, so one already true returns at once; fail
        // is thrown once 15 seconds have passed.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not met in time");
            }
            Thread.sleep(50);
        }
    }
}
