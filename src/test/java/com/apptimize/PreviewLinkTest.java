/*
 * Runs the SDK against a local preview socket server and drives its preview session. Commands go
 * out as frames, and the SDK's answers are read back from the server's received list. startOnce
 * builds the SDK, the socket and an ExampleActivity whose title the configuration targets, once
 * per class, and stores the first refresh answer. waitFor, wrapped and command are the polling
 * helpers the tests share. The tests cover reconnection, screenshot sizing and change detection,
 * base64 image caching and the configured gravity change.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.java_websocket.WebSocket;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import server.PreviewSocketServer;

@RunWith(RobolectricTestRunner.class)
public class PreviewLinkTest {
    /**
     * A LinearLayout holding a TextView then a two-row ListView, set as content, so the
     * configuration's path ends at the layout's first child.
     */
    public static class ExampleActivity extends Activity {
        TextView title;

        @Override
        protected void onCreate(Bundle state) {
            super.onCreate(state);
            LinearLayout layout = new LinearLayout(this);
            title = new TextView(this);
            title.setText("Hello");
            ListView list = new ListView(this);
            list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new String[]{"a", "b"}));
            layout.addView(title);
            layout.addView(list);
            setContentView(layout);
        }
    }

    static SdkTestSupport sdk;
    static PreviewSocketServer socket;
    static final ByteArrayOutputStream socketLog = new ByteArrayOutputStream();

    // One experiment whose only variant moves the example's title to the bottom: the path runs from the activity
    // through the decor's frames to the content's LinearLayout and its first TextView.
    static final String CONFIG = "{\"revision\": 1, \"experiments\": [{\"id\": 7, \"name\": \"Title\", \"variants\": ["
            + "{\"id\": 71, \"name\": \"bottom\", \"percent\": 100,"
            + " \"values\": {\"verticalGravity\": {\"type\": \"int\", \"value\": " + Gravity.BOTTOM + "}},"
            + " \"actions\": [{\"class\": \"" + ExampleActivity.class.getName() + "\"}, {\"class\": \"android.view.View\"},"
            + " {\"class\": \"android.view.View\"}, {\"class\": \"android.view.View\"},"
            + " {\"class\": \"android.widget.LinearLayout\"}, {\"class\": \"android.widget.TextView\", \"index\": 0}]}]}]}";
    static ExampleActivity activity;
    /**
     * The answer to the very first refresh, kept because only that one is expected to carry a full
     * screenshot; a later test could not get it back.
     */
    static List<JSONObject> firstAnswer;

    static void startOnce() throws Exception {
        if (sdk != null) {
            return;
        }
        sdk = new SdkTestSupport("preview-key", CONFIG);
        socket = new PreviewSocketServer(sdk.server.getPort() + 1, new PrintStream(socketLog, true));
        socket.start();
        sdk.start("preview-key");
        activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        // The socket listens one port above the HTTP server. The SDK connects to it on its own
        // after start, and the first command waits until exactly one connection is open.
        waitFor("socket connected", () -> socket.getConnections().size() == 1);
        // Expects at least two wrapped frames: the hierarchy, then the screenshot of a screen not
        // seen before.
        firstAnswer = command("{}", 2);
    }

    static void waitFor(String what, Callable<Boolean> done) throws Exception {
        // Fails the assertion once 15 seconds have passed. Each pass idles the main looper so work
        // the SDK posts there can run.
        long end = System.currentTimeMillis() + 15000;
        while (!done.call()) {
            assertTrue(what, System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }

    // The frames received since the given count whose blank key holds an object (wrapped messages).
    static List<JSONObject> wrapped(int from) throws Exception {
        List<JSONObject> frames = new ArrayList<JSONObject>();
        for (String text : socket.received.subList(from, socket.received.size())) {
            // optJSONObject yields null when the blank key is missing or holds a non-object, such
            // as an array of attribute names, so those frames are skipped.
            JSONObject inner = new JSONObject(text).optJSONObject("");
            if (inner != null) {
                frames.add(inner);
            }
        }
        return frames;
    }

    // Sends a command and returns the frames the SDK answers with (a refresh: hierarchy, then a screenshot if changed).
    static List<JSONObject> command(String frame, int answers) throws Exception {
        int before = socket.received.size();
        socket.sendFrame(frame);
        waitFor("answer to " + frame, () -> wrapped(before).size() >= answers);
        // After the expected count arrives, 300 ms more lets any further frame land, so callers
        // can also check that nothing extra came.
        Thread.sleep(300);
        return wrapped(before);
    }

    @Test
    public void theSessionAnswersACommandAndReconnectsAfterTheStandInDropsIt() throws Exception {
        startOnce();
        assertTrue(command("{}", 1).size() >= 1);
        int before = socket.received.size();
        Apptimize.core.setAttribute("plan", "gold");
        // Setting an attribute makes the SDK send a frame whose blank key holds an array. Checking
        // the frame at index before ignores older traffic.
        waitFor("attribute names sent", () -> socket.received.size() > before
                && new JSONObject(socket.received.get(before)).optJSONArray("") != null);
        WebSocket first = socket.getConnections().iterator().next();
        first.close();
        // The new connection must differ from the closed one, which shows the SDK reconnected by
        // itself.
        waitFor("reconnected", () -> socket.getConnections().size() == 1
                && socket.getConnections().iterator().next() != first);
        assertTrue(command("{}", 1).size() >= 1);
    }

    @Test
    public void theFirstRefreshSendsTheWholeScreenshotAndAnUnchangedScreenNone() throws Exception {
        startOnce();
        JSONObject shot = firstAnswer.get(1);
        assertEquals("screenshot", shot.getString(""));
        byte[] png = Base64.decode(shot.getString("data"), Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
        // The decoded PNG's width and the frame's height field both equal the decor view's size,
        // so the whole window was captured.
        assertEquals(activity.getWindow().getDecorView().getWidth(), bitmap.getWidth());
        assertEquals(activity.getWindow().getDecorView().getHeight(), shot.getInt("height"));
        // A second refresh with nothing changed yields exactly one frame, the hierarchy, even
        // after the 300 ms grace in command.
        assertEquals("unchanged screen: hierarchy only", 1, command("{}", 1).size());
    }

    @Test
    public void anImageSentAsBase64DataIsDecodedAndKeptInTheDiskCache() throws Exception {
        startOnce();
        Bitmap red = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        red.eraseColor(0xffff0000);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        String data = Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
        ImageLoader loader = Apptimize.viewInstrumentation.imageLoader;
        // The base64 text is the image's key: handleJson takes it under the blank key, and
        // loadCached must find the decoded PNG under a URI made from the same text.
        loader.handleJson(new JSONObject().put("", data));
        Bitmap loaded = loader.fetcher.loadCached(new URI(data));
        assertEquals(3, loaded.getWidth());
        assertEquals(0xffff0000, loaded.getPixel(1, 1));
    }

    @Test
    public void theConfigurationsGravityChangeShowsOnTheMatchedTextViewOnly() throws Exception {
        startOnce();
        waitFor("gravity applied", () -> (activity.title.getGravity() & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM);
        // The vertical bits become BOTTOM while the horizontal START bits stay, so the change
        // touches only the vertical part.
        assertEquals("horizontal gravity kept", Gravity.START, activity.title.getGravity() & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK);
        TextView toolbarTitle = (TextView) ((ViewGroup) activity.getWindow().getDecorView()).findViewById(android.R.id.title);
        // The window's own title view, if there is one, must not match the path and so keeps its
        // gravity.
        assertTrue(toolbarTitle == null || (toolbarTitle.getGravity() & Gravity.VERTICAL_GRAVITY_MASK) != Gravity.BOTTOM);
    }
}
