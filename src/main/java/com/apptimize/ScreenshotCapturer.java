/*
 * Captures the current activity for the preview editor. On the calling thread, capture draws the
 * decor view into a full-size bitmap, records the display metrics in displayInfo and asks the
 * ViewInstrumentation for the tracked view tree. It then hands the capturer, hierarchy, activity
 * and bitmap to a ViewHierarchyUploader on the executor. sendScreenshot crops the bitmap to the
 * region a BitmapDiffer reports as changed, encodes it as Base64 PNG and sends it through the
 * PreviewClient. The static methods at the end let other classes in the package reach the private
 * instance methods.
 */
package com.apptimize;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Takes screenshots and view hierarchies of the current activity and sends them to the editor.
public class ScreenshotCapturer {
    static final String TAG = ScreenshotCapturer.class.getSimpleName();
    // The message type key, the same (blank) key as ViewHierarchyUploader's message.
    private static final String TYPE_KEY = "";

    private final ViewInstrumentation root;
    private final PreviewClient previewClient;
    private final Executor executor;
    private final BitmapDiffer differ = new BitmapDiffer();
    /**
     * Replaced on each capture that gets past the size check; if describeDisplay throws, the
     * previous value stays.
     */
    JSONObject displayInfo = new JSONObject();

    ScreenshotCapturer(ViewInstrumentation root, PreviewClient previewClient, Executor executor) {
        this.root = root;
        this.previewClient = previewClient;
        this.executor = executor;
    }

    // On the UI thread: draw the activity, describe its views, upload both in the background.
    public void capture(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // A decor view that has not been laid out yet has zero size, and Bitmap.createBitmap
        // rejects zero dimensions, so nothing is captured or uploaded.
        if (decor.getWidth() == 0 || decor.getHeight() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        // Drawing happens on the calling thread, before any background work, so the bitmap holds
        // the frame as it was at this call.
        decor.draw(new Canvas(bitmap));

        JSONArray hierarchy = new JSONArray();
        // On a JSONException the hierarchy array may be empty or partly filled, but the upload
        // below still goes ahead with the bitmap.
        try {
            displayInfo = describeDisplay(activity);
            TrackedNode tracked = root.track(activity);
            // An activity left out by explicit enabling contributes no view hierarchy.
            if (tracked != null) {
                hierarchy.put(tracked.toJson());
            }
        } catch (JSONException e) {
            ApptimizeLog.error(TAG, "Cannot describe the view hierarchy", e);
        }
        executor.execute(new ViewHierarchyUploader(this, hierarchy, activity, bitmap));
    }

    private static JSONObject describeDisplay(Activity activity) throws JSONException {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        JSONObject info = new JSONObject();
        info.put("width", metrics.widthPixels);
        info.put("height", metrics.heightPixels);
        info.put("density", (double) metrics.density);
        return info;
    }

    private void send(JSONObject message) {
        // Without a preview client the message is dropped silently.
        if (previewClient != null) {
            previewClient.sendNow(message);
        }
    }

    // Sends the part of the screenshot that changed since the last one (all of it when forced).
    private void sendScreenshot(Activity activity, Bitmap bitmap, JSONArray hierarchy, boolean force) {
        // A null region means nothing changed since the bitmap the differ last compared. Unforced
        // calls then send nothing, and forced calls send the whole frame, e.g. Rect(0, 0, 1080,
        // 1920) for a 1080×1920 bitmap.
        Rect region = differ.getChangedRegion(bitmap);
        if (region == null) {
            if (!force) {
                return;
            }
            region = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        }
        // Only the changed rectangle is encoded; x and y in the message tell the receiver where to
        // place it.
        Bitmap part = Bitmap.createBitmap(bitmap, region.left, region.top, region.width(), region.height());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        part.compress(Bitmap.CompressFormat.PNG, 100, png);
        try {
            JSONObject message = new JSONObject();
            message.put(TYPE_KEY, "screenshot");
            message.put("x", region.left);
            message.put("y", region.top);
            message.put("width", region.width());
            message.put("height", region.height());
            // NO_WRAP leaves out line breaks, so the PNG travels as one unbroken string value.
            message.put("data", Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));
            send(message);
        } catch (JSONException e) {
            ApptimizeLog.error(TAG, "Cannot send the screenshot", e);
        }
    }

    /**
     * These static methods pass straight through to the instance methods, letting ScreenshotWork
     * and other package classes call private members.
     */
    static void capture(ScreenshotCapturer capturer, Activity activity) {
        capturer.capture(activity);
    }

    static void sendScreenshot(ScreenshotCapturer capturer, Activity activity, Bitmap bitmap, JSONArray hierarchy, boolean force) {
        capturer.sendScreenshot(activity, bitmap, hierarchy, force);
    }

    static void send(ScreenshotCapturer capturer, JSONObject message) {
        capturer.send(message);
    }
}
