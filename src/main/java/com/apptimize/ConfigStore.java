package com.apptimize;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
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
            byte[] text = ArrayUtils.readAll(new FileInputStream(file));
            return new DatedValue(new Date(file.lastModified()), new String(text, "UTF-8"));
        } catch (IOException e) {
            ApptimizeLog.error(TAG, "Cannot read " + file, e);
            return null;
        }
    }
}
