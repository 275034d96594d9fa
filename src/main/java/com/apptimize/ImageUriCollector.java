/*
 * Gathers the image URIs without duplicates, keeping the order in which they were first seen.
 */
package com.apptimize;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

// Collects the image URIs that the converters find.
class ImageUriCollector {
    final ImageLoader loader;
    private final Set<URI> uris = new LinkedHashSet<URI>();

    ImageUriCollector(ImageLoader loader) {
        this.loader = loader;
    }

    /**
     * A relative URI such as "img/a.png" has no scheme and is rejected; adding the same URI twice
     * keeps one entry.
     */
    void add(URI uri) {
        if (uri.getScheme() == null) {
            throw new ResourceParseException("No scheme: " + uri);
        }
        uris.add(uri);
    }

    void clear() {
        uris.clear();
    }

    /**
     * Returns a copy, so the list stays valid after clear.
     */
    List<URI> getUris() {
        return new ArrayList<URI>(uris);
    }
}
