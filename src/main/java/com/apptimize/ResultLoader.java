package com.apptimize;

import android.graphics.Bitmap;

import java.net.URI;

// Hands the fetcher's bitmaps to the loader.
class ResultLoader {
    final ImageLoader loader;

    ResultLoader(ImageLoader loader) {
        this.loader = loader;
    }

    void onLoaded(URI uri, Bitmap bitmap, int generation) {
        loader.deliver(uri, bitmap, generation);
    }
}
