/*
 * Looks up drawables by URI, and URIs by drawable, in the image loader's two caches.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;

import java.net.URI;

// Reads the image loader's memory cache.
class ImageWorker implements Worker {
    final ImageLoader loader;

    ImageWorker(ImageLoader loader) {
        this.loader = loader;
    }

    @Override
    public Drawable getDrawable(URI uri) {
        // Locks on the loader object itself, so these reads run one at a time with other code
        // synchronized on that same loader.
        synchronized (loader) {
            return loader.drawableCache.get(uri);
        }
    }

    @Override
    public URI getUri(Drawable drawable) {
        synchronized (loader) {
            return loader.uriByDrawable.get(drawable);
        }
    }
}
