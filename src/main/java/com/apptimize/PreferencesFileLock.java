/*
 * Implements PreferencesLock with an exclusive file-channel lock. onStart opens the file
 * read-write and blocks until the lock is granted; onStop releases the lock and closes the file.
 */
package com.apptimize;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

// Inter-process lock around the preferences: an exclusive lock on a file.
final class PreferencesFileLock extends PreferencesLock {
    private final File file;
    private RandomAccessFile handle;
    private FileLock lock;

    PreferencesFileLock(File file) {
        this.file = file;
    }

    @Override
    public synchronized void onStart() throws IOException {
        handle = new RandomAccessFile(file, "rw");
        try {
            lock = handle.getChannel().lock();
        } catch (IOException e) {
            handle.close();
            handle = null;
            throw e;
        }
    }

    @Override
    public synchronized void onStop() throws IOException {
        // The finally block closes the file and clears both fields even if release throws.
        try {
            if (lock != null) {
                lock.release();
            }
        } finally {
            lock = null;
            if (handle != null) {
                handle.close();
                handle = null;
            }
        }
    }
}
