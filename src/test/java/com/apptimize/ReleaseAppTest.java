/*
 * Starts the SDK once, against the local test server, as a release build with explicit enabling
 * required, and checks what such an app gets and is denied. The configuration moves the title of a
 * PlainActivity to the bottom, but only the annotated EnabledActivity should show the change.
 * Other tests cover the refused signature check and pairing verification, and the image loader's
 * disk and memory caches with their callbacks. A last test covers BitmapDiffer's changed-region
 * bounds and needs no SDK start.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** A release (not debuggable) app that requires explicit enabling, started against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ReleaseAppTest {
    public static class PlainActivity extends Activity {
        TextView title;

        @Override
        protected void onCreate(Bundle state) {
            super.onCreate(state);
            LinearLayout layout = new LinearLayout(this);
            title = new TextView(this);
            title.setText("Hello");
            layout.addView(title);
            setContentView(layout);
        }
    }

    /**
     * The annotation on this subclass is the only difference from PlainActivity, and it is what
     * lets the SDK change it when explicit enabling is required.
     */
    @ApptimizeExplicitlyEnabled
    public static class EnabledActivity extends PlainActivity {
    }

    // Moves the title of any PlainActivity (or subclass) to the bottom.
    static final String CONFIG = "{\"revision\": 1, \"experiments\": [{\"id\": 7, \"name\": \"Title\", \"variants\": ["
            + "{\"id\": 71, \"name\": \"bottom\", \"percent\": 100,"
            + " \"values\": {\"verticalGravity\": {\"type\": \"int\", \"value\": " + Gravity.BOTTOM + "}},"
            + " \"actions\": [{\"class\": \"" + PlainActivity.class.getName() + "\"}, {\"class\": \"android.view.View\"},"
            + " {\"class\": \"android.view.View\"}, {\"class\": \"android.view.View\"},"
            + " {\"class\": \"android.widget.LinearLayout\"}, {\"class\": \"android.widget.TextView\", \"index\": 0}]}]}]}";

    static SdkTestSupport sdk;

    static void startOnce() throws Exception {
        if (sdk != null) {
            return;
        }
        sdk = new SdkTestSupport("release-key", CONFIG);
        // Clearing FLAG_DEBUGGABLE before setup makes the SDK treat the app as a release build.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        ApptimizeOptions options = new ApptimizeOptions();
       options.setExplicitEnablingRequired(true);
        Apptimize.setup(RuntimeEnvironment.getApplication(), "release-key", options);
        // Waits up to 20 seconds for the configuration, then up to 400 times 25 ms for the view
        // instrumentation, which the tests dereference.
        assertTrue("configuration not ready", Apptimize.configReadyLatch.await(20, TimeUnit.SECONDS));
        for (int i = 0; i < 400 && Apptimize.viewInstrumentation == null; i++) {
            Thread.sleep(25);
        }
    }

    static boolean atBottom(TextView view) {
        // Masks out the horizontal bits, so only the vertical part of the gravity is compared.
        return (view.getGravity() & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM;
    }

    @Test
    public void aReleaseAppFailsTheSignatureCheckAndThePairingTokenIsAskedEachTimeAndRefused() throws Exception {
        startOnce();
        assertFalse(ApptimizeSupport.isSignatureValid(RuntimeEnvironment.getApplication(), Apptimize.environment));
        assertNull("no preview link", Apptimize.viewInstrumentation.previewClient);
        ApiClient api = new ApiClient(new HttpTransport(), new SecureRandom(),
                new DeviceInfo(ApptimizeSupport.getDeviceModelName(), ApptimizeSupport.getSdkVersion()),
                "release-key", Apptimize.environment, Apptimize.apiSettings);
        PairingInfo pairing = new PairingInfo();
        // The secret's part before the first dash is twelve characters. The test expects a key
        // that does not end in them to be refused without a request. It expects a key that does
        // end in them to be sent to the server and refused.
        pairing.pairingSecret = "0123456789ab-rest-of-the-secret";
        String log = sdk.serverLog.toString();
        assertFalse("a secret not ending the key", ApptimizeSupport.verifyConfigKey(
                RuntimeEnvironment.getApplication(), "release-key", pairing, api, Apptimize.environment));
        assertEquals("the server is not asked", log, sdk.serverLog.toString());
        for (int i = 1; i <= 2; i++) {
            assertFalse(ApptimizeSupport.verifyConfigKey(
                    RuntimeEnvironment.getApplication(), "key-0123456789ab", pairing, api, Apptimize.environment));
            // Counts the POST lines in the log. split with limit -1 keeps trailing empty pieces,
            // so n occurrences give n + 1 pieces. One request per call, none cached, makes the
            // count equal i.
            assertEquals(i, sdk.serverLog.toString().split("POST /api/pairing/verify", -1).length - 1);
        }
    }

    @Test
    public void withExplicitEnablingOnlyAnAnnotatedActivityIsChanged() throws Exception {
        startOnce();
        PlainActivity enabled = Robolectric.buildActivity(EnabledActivity.class).setup().get();
        // Polls up to 300 times 20 ms for the change to arrive, idling the main looper so the
        // posted view work runs.
        for (int i = 0; i < 300 && !atBottom(enabled.title); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(atBottom(enabled.title));
        PlainActivity plain = Robolectric.buildActivity(PlainActivity.class).setup().get();
        // A fixed half second of looper turns gives the plain activity the same chance to change
        // before the check that it stayed put.
        for (int i = 0; i < 25; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertFalse(atBottom(plain.title));
        // A preview refresh while the plain activity is resumed runs through, with no hierarchy of that activity.
        ShadowLog.clear();
        // A capture while the unannotated activity is resumed must complete without logging any
        // error.
        Apptimize.viewInstrumentation.capture();
        for (int i = 0; i < 25; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.type == Log.ERROR));
    }

    @Test
    public void anImageOnlyOnDiskIsLoadedIntoMemoryAndALoadCallsBackWhetherOrNotItCanFetch() throws Exception {
        startOnce();
        ImageLoader loader = Apptimize.viewInstrumentation.imageLoader;
        final URI uri = new URI(BuildFlags.defaultHost + "/images/red.png");
        // One reference holding one value entry, whose value is the image URI string the loader
        // resolves.
        final List<ResourceRef> refs = Collections.singletonList(
                new ResourceRef(Collections.singletonList(new ValueEntry("", uri.toString())), null));
        LoadRequest request = new LoadRequest() {
            @Override
            public List<ResourceRef> getResourceRefs() {
                return refs;
            }
        };
        final AtomicInteger calls = new AtomicInteger();
        Runnable callback = new Runnable() {
            @Override
            public void run() {
                calls.incrementAndGet();
            }
        };
        // load calls back through the main looper, so idling it runs the callback. loadBlocking
        // has called back by the time it returns, giving two calls.
        loader.load(request, callback); // nothing cached, nothing fetched: still called back
        ShadowLooper.idleMainLooper();
        loader.loadBlocking(request, callback);
        assertEquals(2, calls.get());
        assertFalse(loader.isLoaded(refs));

        Bitmap red = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Writing the PNG into disk storage lets the next blocking load fill the drawable cache
        // from disk alone.
        loader.diskStorage.save(uri, png.toByteArray());
        loader.loadBlocking(request, callback);
        assertTrue(loader.isLoaded(refs));
        assertEquals(3, ((BitmapDrawable) loader.drawableCache.get(uri)).getBitmap().getWidth());
        loader.load(request, callback);
        ShadowLooper.idleMainLooper();
        // The fourth call comes from the last load, which now finds the image and still calls
        // back.
        assertEquals(4, calls.get());
        assertEquals("disk copy kept", 3, loader.fetcher.loadCached(uri).getWidth());
    }

    @Test
    public void theDifferReportsTheWholeFirstBitmapThenTheBoundsOfTheChangedPixels() {
        Bitmap first = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        first.eraseColor(0xffffffff);
        Bitmap second = first.copy(Bitmap.Config.ARGB_8888, true);
        second.setPixel(2, 1, 0xff000000);
        second.setPixel(5, 3, 0xff00ff00);
        BitmapDiffer differ = new BitmapDiffer();
        // The first bitmap has nothing to compare against, so its whole 8 by 6 area is reported.
        assertEquals(new Rect(0, 0, 8, 6), differ.getChangedRegion(first));
        // Pixels (2,1) and (5,3) changed. The bounds span left 2 and top 1, with exclusive right
        // 5+1=6 and bottom 3+1=4.
        assertEquals(new Rect(2, 1, 6, 4), differ.getChangedRegion(second));
        assertNull("unchanged", differ.getChangedRegion(second));
        // Each call compares with the bitmap of the previous call, so going back to first reports
        // the same two pixels again.
        assertEquals("against the last one", new Rect(2, 1, 6, 4), differ.getChangedRegion(first));
        assertEquals("a new size starts over", new Rect(0, 0, 4, 4),
                differ.getChangedRegion(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));
    }
}
