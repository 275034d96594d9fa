package com.apptimize;

import android.graphics.Bitmap;

import java.net.URI;

// Hands the fetcher's bitmaps to the loader.
class BitmapFetchCallback {
    final ImageLoader loader;

    BitmapFetchCallback(ImageLoader loader) {
        this.loader = loader;
    }

    void onLoaded(URI uri, Bitmap bitmap, int generation) {
        loader.deliver(uri, bitmap, generation);
    }
}
