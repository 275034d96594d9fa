/*
 * Acts as a process-wide singleton over SharedPreferences. Each read or write is a small task
 * object run while holding a storage lock. The lock does nothing until initStorage switches it to
 * a file-based one. Every public instance method is synchronized and switches to the application
 * context. getInstance returns null until init has run. Lock I/O failures are logged rather than
 * thrown, and getBoolean and getLong then return the caller's default.
 */
package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.StrictMode;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Provides persistent storage of app settings.
 */

public class Prefs {
    private final static String tag;
    static { tag = Prefs.class.getSimpleName(); };

    // Default storage until initStorage is called
    private PreferencesLock storage;

    private ApptimizeRuntime runtime = null;
    private static Prefs instance = null;
    private final static String[] strings;
    static {
        String[] tmp = new String[3];
        tmp[0] = decode("");
        tmp[1] = decode("");
        tmp[2] = decode("");
        strings = tmp;
    }

    // Reverses the XOR obfuscation of the string table
    private static String decode(String encoded) {
        // Each character is XORed with 54, 43, 35, 12 or 9, chosen by its position modulo 5. The
        // result is interned.
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 54;
                    break;
                case 1:
                    key = 43;
                    break;
                case 2:
                    key = 35;
                    break;
                case 3:
                    key = 12;
                    break;
                default:
                    key = 9;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    public static void init(ApptimizeRuntime runtime) {
        // Only the first call creates the instance; later calls, even with a different runtime,
        // change nothing.
        if (instance == null) {
            instance = (new Prefs(runtime));
        }
    }

    public static Prefs getInstance() {
        return instance;
    }

    private Prefs(ApptimizeRuntime runtime) {
        this.runtime = runtime;
        storage = (new NoOpPreferencesLock());
    }

    final SharedPreferences getPrefs(Context context) {
        int mode;
        // On API 11 and above, Defaults.prefsMode is ORed into MODE_PRIVATE; older versions get
        // MODE_PRIVATE alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mode = Context.MODE_PRIVATE | Defaults.prefsMode;
        } else {
            mode = Context.MODE_PRIVATE;
        }
        // Disk reads are allowed for the duration of the lookup, and the previous StrictMode
        // policy is restored in finally even if the call throws. The preferences name is
        // strings[0] followed by the package name.
        StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskReads();
        try {
            return context.getSharedPreferences(new StringBuffer().append(strings[0]).append(context.getPackageName()).toString(),
                    mode);
        } finally {
            StrictMode.setThreadPolicy(policy);
        }
    }

    public synchronized boolean getBoolean(Context context, String key, boolean defaultValue) {
        context = context.getApplicationContext();
        AtomicReference<Boolean> result = (new AtomicReference<Boolean>());
        runSafely(new BooleanGetter(this, result, context, key, defaultValue));
        // If the lock throws IOException, the task never runs and the result stays null. For
        // example, getBoolean(ctx, k, true) then returns true.
        return result.get() != null ? result.get() : defaultValue;
    }

    public synchronized void putBoolean(Context context, String key, boolean value) {
        context = context.getApplicationContext();
        enqueue(context, new BooleanPutter(this, key, value));
    }

    public synchronized long getLong(Context context, String key, long defaultValue) {
        context = context.getApplicationContext();
        AtomicReference<Long> result = (new AtomicReference<Long>());
        runSafely(new LongGetter(this, result, context, key, defaultValue));
        return result.get() != null ? result.get() : defaultValue;
    }

    public synchronized void putLong(Context context, String key, long value) {
        context = context.getApplicationContext();
        enqueue(context, new LongPutter(this, key, value));
    }

    public synchronized String getString(Context context, String key, String defaultValue) {
        context = context.getApplicationContext();
        AtomicReference<String> result = (new AtomicReference<String>());
        runSafely(new PreferenceReader(this, result, context, key, defaultValue));
        // Unlike the boolean and long getters, a null result is returned as is, so a lock failure
        // gives null rather than defaultValue.
        return result.get();
    }

    public synchronized void putString(Context context, String key, String value) {
        context = context.getApplicationContext();
        enqueue(context, new StringPrefWriter(this, key, value));
    }

    // Hands on the install id, creating and storing it (under the key ApptimizeSupport reads) when there is none.
    public synchronized void getOrCreateInstallId(Context context, ValueCallback<String> callback) {
        // A null default marks the id as absent, so a random UUID is generated and written. The
        // callback then runs synchronously on the calling thread, still inside the synchronized
        // method.
        String id = getString(context, "", null);
        if (id == null) {
            id = java.util.UUID.randomUUID().toString();
            putString(context, "", id);
        }
        callback.callback(id);
    }

    public synchronized void enqueue(Context context, PrefsTask task) {
        context = context.getApplicationContext();
        // runSafely runs the wrapped task on the calling thread before enqueue returns, holding
        // the storage lock.
        runSafely(new PreferencesEditTask(this, context, task));
    }

    public synchronized void flush(Context context) {
        context = context.getApplicationContext();
        // A flush takes the same locked edit path as any write.
        enqueue(context, new FlushTask(this));
    }

    public synchronized void initStorage(Context context) {
        // The lock file lives in the app's files directory. A second call replaces the lock again.
        storage = new PreferencesFileLock(new File(context.getFilesDir(), strings[2]));
    }

    private void runSafely(Runnable task) {
        try {
            // The inner finally releases the lock even if the task throws. An IOException from
            // lock or unlock is logged and swallowed, while runtime exceptions from the task still
            // propagate after unlocking.
            storage.lock();
            try {
                task.run();
            } finally {
                storage.unlock();
            }
        } catch (IOException e) {
            ApptimizeLog.error(tag, strings[1], e);
        }
    }

}
