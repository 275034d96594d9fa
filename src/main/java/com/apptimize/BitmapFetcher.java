/*
 * Fetches images off the caller's thread. fetch queues a task that tries the disk cache, then the
 * network, and passes any bitmap to the callback with its URI and the caller's generation number
 * unchanged. Failures deliver nothing, so the callback sees successes only.
 */
package com.apptimize;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.concurrent.ExecutorService;

// Downloads images (or takes them from the disk cache) on a thread pool.
class BitmapFetcher {
    private static final int TIMEOUT_MS = 30000;

    private final BitmapFetchCallback callback;
    private final Context context;
    private final ExecutorService executor;
    private final ApiConfig apiConfig;
    private final DiskStorage diskStorage;

    BitmapFetcher(BitmapFetchCallback callback, Context context, ExecutorService executor, ApiConfig apiConfig, DiskStorage diskStorage) {
        this.callback = callback;
        this.context = context;
        this.executor = executor;
        this.apiConfig = apiConfig;
        this.diskStorage = diskStorage;
    }

    void fetch(final URI uri, final int generation) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // A cache entry that does not decode gives null here and falls through to a fresh
                // download.
                Bitmap bitmap = loadCached(uri);
                if (bitmap == null) {
                    bitmap = download(uri);
                }
                if (bitmap != null) {
                    callback.onLoaded(uri, bitmap, generation);
                }
            }
        });
    }

    Bitmap loadCached(URI uri) {
        byte[] bytes = diskStorage.load(uri);
        return bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    private Bitmap download(URI uri) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) uri.toURL().openConnection();
            // Each limit is 30 seconds, so a stalled server ends the task instead of holding a
            // pool thread indefinitely.
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                ApptimizeLog.warn(ImageLoader.TAG, "Image download failed (" + connection.getResponseCode() + "): " + uri);
                return null;
            }
            byte[] bytes = ArrayUtils.readAll(connection.getInputStream());
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (bitmap == null) {
                ApptimizeLog.warn(ImageLoader.TAG, "Not an image: " + uri);
                return null;
            }
            // Saved only after decoding succeeds, so bytes that failed to decode are never written
            // to the cache.
            diskStorage.save(uri, bytes);
            return bitmap;
        } catch (IOException | RuntimeException e) {
            ApptimizeLog.warn(ImageLoader.TAG, "Image download failed: " + uri, e);
            return null;
        } finally {
            // Disconnects on every path; readAll has already closed the body stream on the success
            // path.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
