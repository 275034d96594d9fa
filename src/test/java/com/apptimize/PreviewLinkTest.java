package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.TimeUnit;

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

    static void startOnce() throws Exception {
        if (sdk != null) {
            return;
        }
        org.robolectric.shadows.ShadowLog.stream = System.out;
        sdk = new SdkTestSupport("preview-key", "{\"revision\": 1, \"experiments\": []}");
        socket = new PreviewSocketServer(sdk.server.getPort() + 1, new PrintStream(socketLog, true));
        socket.start();
        sdk.start("preview-key");
    }

    static void waitFor(String what, java.util.concurrent.Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!done.call()) {
            assertTrue(what + "\n" + socketLog, System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }

    @Test
    public void aCommandFromTheStandInGetsTheHierarchyAndAScreenshotBack() throws Exception {
        startOnce();
        Robolectric.buildActivity(ExampleActivity.class).setup();
        waitFor("socket connected", () -> socket.getConnections().size() == 1);
        socket.sendFrame("{}");
        waitFor("hierarchy and screenshot", () -> socket.received.size() >= 2);
        System.out.println(socket.received);
    }
}
