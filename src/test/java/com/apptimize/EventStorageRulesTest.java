/*
 * Tests the rules under event storage and upload on separate SQLite files, each uploader wired the
 * same way. The send helpers queue an event and then poll pendingTotal until it reaches the
 * expected count, so every later step sees that event stored. One test uses a restart on the same
 * file, another two uploaders sharing a file whose sequence counters differ. The remaining tests
 * cover the status-line parser, the Base64 stream in both directions and Prefs once its lock
 * cannot be taken.
 */
package com.apptimize;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The rules under event storage and upload: sequence numbers, clocks, the 1000 cap, gaps, and the helpers. */
@RunWith(RobolectricTestRunner.class)
public class EventStorageRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    // An uploader as ApptimizeInitTask builds it, on the SQLite file of the given name.
    private EventUploader uploader(String file) {
        // Every collaborator shares the one store and runtime, and the task executor posts its
        // work through the runtime's guard.
        ApptimizeRuntime runtime = new ApptimizeRuntime(context);
        LocalStore store = DatabaseHelper.create(context, file, ExecutorHolder.workerPool);
        return new EventUploader(store, new AttributeStore(store, runtime), new SessionStore(store, runtime), new UploaderRegistry(),
                runtime, PendingEventQueue.resolve(store, runtime, ExecutorHolder.scheduler), new TaskExecutor(runtime.getGuard()::post));
    }

    private static void send(EventUploader uploader, String name, int expectedPending) throws Exception {
        uploader.sendWithParams(name, EventType.DETAILED, Collections.<String, Object>emptyMap());
        // Callers pass the pending total after this event, counting any extra record the event
        // causes.
        EventsAndAttributesTest.waitUntil(() -> uploader.pendingTotal() == expectedPending);
    }

    private static void sendAt(EventUploader uploader, String name, long wallClock, int expectedPending) throws Exception {
        EventBuilder event = NamedEventRequest.create().name(name);
        // Sets the wall clock by hand so the test can make the clock jump.
        event.setWallClock(wallClock);
        uploader.dispatchTimed(event, UploadMode.IMMEDIATE);
        EventsAndAttributesTest.waitUntil(() -> uploader.pendingTotal() == expectedPending);
    }

    @Test
    public void sequenceNumbersRunOnAcrossARestartAndAClockGoingBackAMinuteIsRecorded() throws Exception {
        EventUploader first = uploader("events.db");
        long now = System.currentTimeMillis();
        send(first, "one", 1);
        // 30 seconds ahead: the next event, sent on the real clock, is less than a minute back and
        // gets smoothed.
        sendAt(first, "ahead", now + 30000, 2);
        send(first, "smoothed", 3);
        // Two minutes ahead: the next event is more than a minute back.
        sendAt(first, "far ahead", now + 120000, 4);
        // Expects 6, not 5: going back records a clock-change event in front of this one.
        send(first, "back", 6);
        // Shut down before a second uploader opens the same file, as on an app restart.
        first.shutdown();

        EventUploader restarted = uploader("events.db");
        send(restarted, "after restart", 7);
        List<JSONObject> stored = restarted.drainQueue();
        // Sequence numbers run 1 to 7 across both uploaders, with no gap or reset, the
        // clock-change record included.
        for (int i = 0; i < stored.size(); i++) {
            assertEquals(i + 1, stored.get(i).getLong("sequence"));
        }
        // Less than a minute back: the time keeps going forward.
        assertTrue(stored.get(2).getLong("time") > stored.get(1).getLong("time"));
        // A minute or more back: a clock change event comes before the event, which takes the new clock.
        assertEquals("clockChange", stored.get(4).getString("type"));
        // The clock-change record's previousTime is the far-ahead event's time plus one.
        assertEquals(stored.get(3).getLong("time") + 1, stored.get(4).getLong("previousTime"));
        // The event after the clock change takes the real clock, earlier than the far-ahead one.
        assertTrue(stored.get(5).getLong("time") < stored.get(3).getLong("time"));
        assertEquals("after restart", stored.get(6).getString("name"));
    }

    @Test
    public void atAThousandPendingEventsTheNextIsReplacedByAnOverflowEventAndLaterOnesAreDropped() throws Exception {
        EventUploader uploader = uploader("capped.db");
        // 1003 sends: 1000 are stored, the 1001st becomes an overflow record and the last two are
        // dropped, so the count stops at 1001.
        for (int i = 0; i < 1003; i++) {
            uploader.sendEvent("event " + i, Collections.<String, Object>emptyMap());
        }
        EventsAndAttributesTest.waitUntil(() -> uploader.pendingTotal() == 1001);
        // Waits longer so a late write of a dropped event would still show in the drained list.
        Thread.sleep(300);
        List<JSONObject> stored = uploader.drainQueue();
        assertEquals(1001, stored.size());
        assertEquals("event 999", stored.get(999).getString("name"));
        // The overflow record carries code 12 and the pending count, 1000, at which it was made.
        assertEquals(12, stored.get(1000).getInt("code"));
        assertEquals(1000, stored.get(1000).getInt("pending"));
    }

    @Test
    public void aFlushDeletesTheBatchLeavesItsResultAndReportsAGapWhenSequencesOverlap() throws Exception {
        EventUploader behind = uploader("shared.db");
        // Both open shared.db, but only writer sends, so behind keeps an older sequence counter.
        EventUploader writer = uploader("shared.db");
        send(writer, "a", 1);
        send(writer, "b", 2);
        // Clears the log so gapReported sees only messages from the flushes below.
        ShadowLog.clear();

        // Flushing the drained batch with a successful answer deletes both events.
        writer.flush(writer.drainQueue(), answer());
        List<JSONObject> left = writer.drainQueue();
        // What is left is one uploaded record giving the batch's first and last sequence numbers,
        // 1 and 2.
        assertEquals(1, left.size());
        assertEquals("uploaded", left.get(0).getString("type"));
        assertEquals(1, left.get(0).getLong("first"));
        assertEquals(2, left.get(0).getLong("last"));
        assertFalse(gapReported());

        // The other uploader's sequence number is behind the stored ones.
        behind.flush(behind.drainQueue(), answer());
        // behind's counter lags the stored numbers, so its flush logs a sequence gap and leaves
        // one record pending.
        assertTrue(gapReported());
        assertEquals(1, behind.pendingTotal());
    }

    private static boolean gapReported() {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // A gap is found by the text of SEQUENCE_GAP in any logged message.
            if (item.msg.contains(String.valueOf(EventType.SEQUENCE_GAP))) {
                return true;
            }
        }
        return false;
    }

    // The server's answer to an upload, with its Date header.
    private static HttpURLConnection answer() throws IOException {
        // A connection that is never opened and answers every header lookup with the same date;
        // connect and disconnect do nothing, so flush reads the Date header without a network.
        return new HttpURLConnection(new URL("http://127.0.0.1/api/upload")) {
            @Override
            public String getHeaderField(String name) {
                return "Tue, 01 Jul 2025 10:00:00 GMT";
            }

            @Override
            public void connect() {
            }

            @Override
            public void disconnect() {
            }

            @Override
            public boolean usingProxy() {
                return false;
            }
        };
    }

    @Test
    public void statusLinesAreParsedAndMalformedOnesRefused() {
        StatusLine ok = StatusLine.parse("HTTP/1.1 101 Switching Protocols");
        assertEquals(101, ok.statusCode);
        assertEquals("Switching Protocols", ok.reasonPhrase);
        // A line with no reason phrase parses with an empty one.
        assertEquals("", StatusLine.parse("HTTP/1.0 404").reasonPhrase);
        // The bad lines have no code, a wrong separator, a non-digit, a phrase run into the code,
        // and a two-digit code; each must throw ProtocolException.
        for (String bad : new String[] {"HTTP/1.1", "HTTP/1.1-200 OK", "HTTP/1.1 2x0 OK", "HTTP/1.1 200OK", "HTTP/1.1 20"}) {
            try {
                StatusLine.parse(bad);
                fail("accepted " + bad);
            } catch (Exception e) {
                // Catches any exception so a wrong type fails this assertion rather than escaping
                // the test.
                assertTrue(bad, e instanceof ProtocolException);
            }
        }
    }

    @Test
    public void base64IsEncodedWithLineBreaksAndDecodedBack() throws IOException {
        byte[] data = new byte[100];
        for (int i = 0; i < data.length; i++) {
            // i * 7 wraps past 127 when cast to byte, so the data covers negative byte values too.
            data[i] = (byte) (i * 7);
        }
        ByteArrayOutputStream encoded = new ByteArrayOutputStream();
        Base64OutputStream encoder = new Base64OutputStream(encoded, 1 | 8);
        encoder.write(data, 0, data.length);
        encoder.close();
        String text = encoded.toString("US-ASCII");
        // 100 bytes encode to 136 characters; the first newline follows character 76 and, with
        // newlines removed, the text equals the JDK encoder's output.
        assertEquals(76, text.indexOf('\n'));
        assertEquals(Base64.getEncoder().encodeToString(data), text.replace("\n", ""));

        ByteArrayOutputStream decoded = new ByteArrayOutputStream();
        Base64OutputStream decoder = new Base64OutputStream(decoded, 0);
        // Writing the encoded text, newlines included, through a stream made with flags 0 gives
        // the original bytes back.
        decoder.write(text.getBytes("US-ASCII"), 0, text.length());
        decoder.close();
        assertArrayEquals(data, decoded.toByteArray());

        // One string has a symbol outside the alphabet, the other is three characters, an
        // unfinished four-character block; close must report either as an IOException.
        for (String bad : new String[] {"aGk*", "aGk"}) {
            try {
                Base64OutputStream broken = new Base64OutputStream(new ByteArrayOutputStream(), 0);
                broken.write(bad.getBytes("US-ASCII"), 0, bad.length());
                broken.close();
                fail("decoded " + bad);
            } catch (IOException expected) {
                // an invalid symbol, or an unfinished block
            }
        }
    }

    @Test
    public void whenThePreferenceLockFailsReadsGiveTheDefaultAndWritesAreDropped() {
        Prefs.init(new ApptimizeRuntime(context));
        Prefs prefs = Prefs.getInstance();
        prefs.putString(context, "name", "kept");
        prefs.putLong(context, "count", 7);
        prefs.putBoolean(context, "on", true);
        // Values written while the lock works read back.
        assertEquals("kept", prefs.getString(context, "name", null));

        prefs.initStorage(context); // a lock on the files folder itself: it cannot be taken
        prefs.putString(context, "name", "lost");
        // count and on were stored as 7 and true, yet the reads now return the defaults 5 and
        // false.
        assertEquals(5, prefs.getLong(context, "count", 5));
        assertFalse(prefs.getBoolean(context, "on", false));
        // Reading the SharedPreferences directly shows the dropped write left kept in place.
        assertEquals("kept", prefs.getPrefs(context).getString("name", null));
    }
}
