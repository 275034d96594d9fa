/*
 * Caches image bytes as files in an sdk_images folder under the app's cache directory, each file
 * named from a digest of its URI. save writes the file and marks the URI retained, and load reads
 * it back or returns null when there is no file or reading fails. flush deletes every file in the
 * folder whose name was not retained by this process, including files left by earlier runs.
 */
package com.apptimize;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

// Image files cached in the app's cache directory, one per URI.
class DiskStorage {
    final ImageLoader loader;
    // URIs in use by this process; flush() deletes the files of all others.
    private final Set<String> retained = Collections.synchronizedSet(new HashSet<String>());

    // Built while the loader is being constructed: touch the loader only later.
    DiskStorage(ImageLoader loader) {
        this.loader = loader;
    }

    private File dir() {
        File dir = new File(loader.env.getContext().getCacheDir(), "sdk_images");
        dir.mkdirs();
        return dir;
    }

    private static String fileName(URI uri) {
        try {
            StringBuilder name = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(uri.toString().getBytes("UTF-8"))) {
                // %02x on a negative byte prints its unsigned value, so -1 becomes "ff", and the
                // name is always 40 hex characters.
                name.append(String.format("%02x", b));
            }
            return name.toString();
        } catch (NoSuchAlgorithmException | IOException e) {
            // If SHA-1 or UTF-8 is unavailable, the hex of String.hashCode is used as the name
            // instead.
            return Integer.toHexString(uri.toString().hashCode());
        }
    }

    void retain(URI uri) {
        retained.add(fileName(uri));
    }

    void save(URI uri, byte[] bytes) throws IOException {
        OutputStream out = new FileOutputStream(new File(dir(), fileName(uri)));
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
        // The URI is retained only after the write succeeds; a failed write throws before this
        // line, so flush can still delete the file.
        retain(uri);
    }

    // The cached bytes for the URI, or null.
    byte[] load(URI uri) {
        File file = new File(dir(), fileName(uri));
        if (!file.isFile()) {
            return null;
        }
        try {
            return ArrayUtils.readAll(new FileInputStream(file));
        } catch (IOException e) {
            ApptimizeLog.warn(ImageLoader.TAG, "Cannot read cached image " + uri, e);
            return null;
        }
    }

    void flush() {
        File[] files = dir().listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Any file whose name is not in the retained set is deleted.
            if (!retained.contains(file.getName())) {
                file.delete();
            }
        }
    }
}
