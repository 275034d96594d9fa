package com.apptimize;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The event uploaders created in this process (Apptimize.uploaderRegistry). */
final class UploaderRegistry {
    private final List<EventUploader> uploaders = new CopyOnWriteArrayList<EventUploader>();

    void register(EventUploader uploader) {
        uploaders.add(uploader);
    }
}
