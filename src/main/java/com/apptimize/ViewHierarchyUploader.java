/*
 * Runnable that sends a captured view hierarchy, with the capturer's display info, as one JSON
 * message through ScreenshotCapturer, then sends the screenshot bitmap with the same hierarchy. A
 * JSONException while building the message is logged and skips only that first send, and the
 * screenshot still goes out. Any other exception from the first send propagates and skips the
 * screenshot too. Keys and values come from the STRINGS table by index.
 */
package com.apptimize;

import android.app.Activity;
import android.graphics.Bitmap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ViewHierarchyUploader implements Runnable {
    private static final String[] STRINGS = {
            decode(""), decode(""), decode(""), decode(""), decode("")
    };

    final ScreenshotCapturer capturer;
    final JSONArray viewHierarchy;
    final Activity activity;
    final Bitmap shotBitmap;

    ViewHierarchyUploader(ScreenshotCapturer capturer, JSONArray viewHierarchy, Activity activity, Bitmap shotBitmap) {
        this.capturer = capturer;
        this.viewHierarchy = viewHierarchy;
        this.activity = activity;
        this.shotBitmap = shotBitmap;
    }

    @Override
    public void run() {
        try {
            JSONObject viewHierarchyJson = new JSONObject();
            // STRINGS[3] maps to the constant STRINGS[2], STRINGS[0] holds the hierarchy array,
            // and STRINGS[4] holds the display info.
            viewHierarchyJson.put(STRINGS[3], STRINGS[2]);
            viewHierarchyJson.put(STRINGS[0], viewHierarchy);
            viewHierarchyJson.put(STRINGS[4], capturer.displayInfo);
            ScreenshotCapturer.send(capturer, viewHierarchyJson);
        } catch (JSONException e) {
            // Logged under the capturer's tag; execution continues to the screenshot send.
            ApptimizeLog.error(ScreenshotCapturer.TAG, STRINGS[1]);
        }

        // Sits after the try block, so it runs whether or not the hierarchy message was sent;
        // false is passed through unchanged.
        ScreenshotCapturer.sendScreenshot(capturer, activity, shotBitmap, viewHierarchy, false);
    }

    // XORs each character with a repeating five-value mask.
    private static String decode(String encoded) {
        // Empty input is returned as is; other results are interned, so equal decoded strings
        // share one instance.
        if (encoded.isEmpty()) return encoded;
        char[] chars = encoded.toCharArray();
        int i = 0;
        do {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 12;
                    break;
                case 1:
                    mask = 98;
                    break;
                case 2:
                    mask = 109;
                    break;
                case 3:
                    mask = 50;
                    break;
                default:
                    mask = 55;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
            i++;
        } while (i < chars.length);
        return new String(chars).intern();
    }
}
