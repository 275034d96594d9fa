/*
 * Base for loaded configurations: holds a revision and an unmodifiable list of upload targets, and
 * by default reports no resource references.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

/** A loaded configuration held by ClientState. */
public abstract class LoadRequest {
    private final int revision;
    private final List<String> uploadTargets;

    /**
     * Revision 0 and no upload targets.
     */
    protected LoadRequest() {
        this(0, Collections.<String>emptyList());
    }

    protected LoadRequest(int revision, List<String> uploadTargets) {
        this.revision = revision;
        // The unmodifiable wrapper is a view, so later changes to the caller's list still show
        // through.
        this.uploadTargets = Collections.unmodifiableList(uploadTargets);
    }

    public int getRevision() {
        return revision;
    }

    /** URLs the results are uploaded to. */
    public List<String> getUploadTargets() {
        return uploadTargets;
    }

    /**
     * Subclasses override this to expose their resources; the base returns an empty, immutable
     * list.
     */
    public List<ResourceRef> getResourceRefs() {
        return Collections.emptyList();
    }
}
