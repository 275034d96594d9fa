package com.apptimize;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

// Config files of the SDK: stored configs live in a directory of the app's files, fallback copies in its cache.
final class ConfigStore {
    private static final String TAG = ConfigStore.class.getSimpleName();
    private static final String DIRECTORY = "apptimize_configs";

    static File getConfigDir(Context context) {
        return new File(context.getFilesDir(), DIRECTORY);
    }

    static File getConfigFile(Context context, String key) {
        return new File(getConfigDir(context), key);
    }

    static DatedValue loadConfig(Context context, ApptimizeRuntime runtime, String key) {
        return load(getConfigFile(context, key));
    }

    static DatedValue loadFallbackConfig(Context context, ApptimizeRuntime runtime, String key) {
        return load(new File(new File(context.getCacheDir(), DIRECTORY), key));
    }

    // The file's text with its modification time, or null when it is missing or unreadable.
    private static DatedValue load(File file) {
        if (!file.isFile()) {
            return null;
        }
        try {
            InputStream in = new FileInputStream(file);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                return new DatedValue(new Date(file.lastModified()), out.toString("UTF-8"));
            } finally {
                in.close();
            }
        } catch (IOException e) {
            ApptimizeLog.error(TAG, "Cannot read " + file, e);
            return null;
        }
    }
}
