package com.apptimize;

import java.net.URI;

// Asks the live editor connection for an image; the answer comes back through ImageLoader.handleJson.
public interface ImageRequester {
    void requestImage(URI uri);
}
