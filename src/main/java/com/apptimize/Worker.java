package com.apptimize;

import android.graphics.drawable.Drawable;

import java.net.URI;

// Gives access to loaded images.
public interface Worker {
    // The loaded image for the URI, or null.
    Drawable getDrawable(URI uri);

    // The URI a loaded image came from, or null.
    URI getUri(Drawable drawable);
}
