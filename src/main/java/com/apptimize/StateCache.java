/*
 * Loads saved per-process state at startup and decides whether tracking is on for the current
 * user. The constructor does this loading only when the app is debuggable or this is the main
 * process. It reads the stored and fallback configs, reads and deletes a cache file, records the
 * user in a saved set when cached content is present, and checks two saved user-id sets.
 * Afterwards, applyConfig can turn tracking on, log prefixes and filters messages, and
 * sendPendingEvents reports the loaded config and cache content through the runtime's event
 * reporter.
 */
package com.apptimize;

import android.app.ActivityManager;
import android.content.Context;
import android.os.StrictMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StateCache {

    /**
     * Stored config loaded in the constructor. sendPendingEvents reports it and then sets it to
     * null, so STORED_CONFIG is sent once per instance.
     */
    DatedValue config = null;
    /**
     * Its date is compared with config's date to decide whether a table entry becomes
     * cacheContent.
     */
    DatedValue fallbackConfig = null;

    /**
     * Table of keys, log text and file-name parts, filled by the static block below and indexed by
     * position throughout the class.
     */
    private static final String[] strings;
    private static final String logTag = StateCache.class.getSimpleName();
    /**
     * Comes from the cache file or from a table entry. While it is non-null the constructor
     * records the user, and sendPendingEvents sends it as CACHED_STATE metadata on every call,
     * because it is never cleared.
     */
    private String cacheContent = null;
    /**
     * Read and written under this object's monitor, both in the synchronized accessors and in
     * applyConfig.
     */
    private boolean trackingEnabled = false;
    /**
     * Final, so the stored-set check in the constructor fixes it for the instance's lifetime. It
     * makes canTrack return false and adds a bare CACHED_STATE event in sendPendingEvents.
     */
    private final boolean automaticallyIncluded;
    /**
     * In log, when set, it selects the user-id prefix unless Apptimize.altFlow is set.
     */
    private boolean userListed = false;
    private final boolean debuggable;
    /**
     * Stays empty unless the main process finds its own pid in the running process list. While
     * empty, plain keys and file names are used; otherwise the name is appended.
     */
    private String processName = "";
    /**
     * Null outside the loading branch, so readCacheContent, writeCache and deleteCache need an
     * instance built with isMainProcess or isDebuggable set.
     */
    private final File cacheFile;
    /**
     * Context used for each Prefs read and write in loadStringSet and storeValue.
     */
    private final Context appContext;

    static {
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", ""
        };
        // Entries keep their positions, so each index used elsewhere refers to the same decoded
        // entry.
        strings = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            strings[i] = decode(encoded[i]);
        }
    }

    // Reverses the XOR masking applied to the string table.
    private static String decode(String s) {
        // Each character is XORed with one of five masks chosen by its index modulo 5, so index 5
        // reuses the mask of index 0. XOR with the same mask again restores the input, and the
        // result is interned.
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 49;
                    break;
                case 1:
                    mask = 102;
                    break;
                case 2:
                    mask = 56;
                    break;
                case 3:
                    mask = 28;
                    break;
                default:
                    mask = 98;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    /**
     * With neither isDebuggable nor isMainProcess set, nothing is read from disk or Prefs.
     * Tracking starts enabled, both user flags are false, and config and fallbackConfig stay null.
     */
    public StateCache(
            Context context,
            ApptimizeRuntime runtime,
            //if true, processName is set.
            boolean isMainProcess,
            boolean isDebuggable) {
        appContext = context.getApplicationContext();
        debuggable = isDebuggable;
        if (debuggable || isMainProcess) {
            if (isMainProcess) {
                // Any exception here, such as a null process list, leaves processName empty and
                // falls back to the plain keys.
                try {
                    int pid = android.os.Process.myPid();
                    ActivityManager manager = (ActivityManager) context.getSystemService(strings[15]);
                    for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
                        if (processInfo.pid == pid) {
                            processName = processInfo.processName;
                            break;
                        }
                    }
                } catch (Exception ignored) {
                }
            }

            // The key depends on processName, so the process lookup above has to run first.
            config = ConfigStore.loadConfig(context, runtime, buildConfigKey());
            if (config != null) {
                ApptimizeLog.diagnostic(logTag, strings[18]
                        + config.getDate().getTime() + " " + config.getDate()
                        + strings[20] + config.getValue());
            }
            fallbackConfig = ConfigStore.loadFallbackConfig(context, runtime, buildFallbackKey());
            if (fallbackConfig != null) {
                ApptimizeLog.diagnostic(logTag, strings[14]
                        + fallbackConfig.getDate().getTime() + " " + fallbackConfig.getDate());
            }


            // Disk reads are allowed only while the file is built and read. The finally restores
            // the caller's policy even if reading throws.
            StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskReads();
            try {
                cacheFile = new File(context.getCacheDir(), buildCacheFileName());
                cacheContent = readCacheContent();
            } finally {
                StrictMode.setThreadPolicy(oldPolicy);
            }

            // A leftover file records the user and is then deleted, so its content is reported
            // from at most one startup.
            if (cacheContent != null) {
                recordCurrentUser();
                cacheFile.delete();
            }
            // When the first token of the stored config equals a table entry, cacheContent is
            // overwritten (even if it came from the file) and the user is recorded.
            if (config != null && config.getValue() != null && config.getValue().length() > 0) {
                String[] tokens = config.getValue().split("");
                if (tokens.length > 0 && tokens[0].equals(strings[23])) {
                    cacheContent = strings[24];
                    recordCurrentUser();
                }
            }
            // The stored config is less than a minute newer than the fallback config
            if (cacheContent == null && config != null && fallbackConfig != null
                    && config.getDate().getTime() < fallbackConfig.getDate().getTime() + 60000) {
                // Example: config dated 100000 ms and fallback dated 50000 ms gives 100000 <
                // 110000, so this branch runs. It only applies when neither step above set
                // cacheContent.
                cacheContent = strings[19];
                recordCurrentUser();
            }

            Set<String> activatedAutomaticUsers = loadStringSet(strings[22]);
            automaticallyIncluded = activatedAutomaticUsers.contains(IdProvider.getUserId());
            ApptimizeLog.diagnostic(logTag, strings[16] + automaticallyIncluded + strings[17] + activatedAutomaticUsers);

            // Tracking starts enabled only for users in this set; applyConfig can turn it on
            // later.
            Set<String> newlyActivated = loadStringSet(strings[21]);
            userListed = newlyActivated.contains(IdProvider.getUserId());
            trackingEnabled = userListed;

            // Each instance built in this branch flips the shared Apptimize.altFlow while logging
            // is active, so two constructions restore it. log and sendPendingEvents read this
            // flag.
            if (ApptimizeLog.active) {
                boolean toggled = !Apptimize.altFlow;
                Apptimize.altFlow = toggled;

            }
        } else {
            // No cache file and no cached state, so sendPendingEvents reports nothing for this
            // instance.
            cacheFile = null;
            automaticallyIncluded = false;
            cacheContent = null;
            userListed = false;
            trackingEnabled = true;
        }
    }

    /**
     * Returns the first token of the file, read with the table's charset and delimiter. It returns
     * null when the file is missing or on any exception, including an empty file, where next()
     * finds no token.
     */
    public String readCacheContent() {
        if (!cacheFile.exists()) return null;
        Scanner scanner = null;
        try {
            scanner = new Scanner(cacheFile, strings[29]);
            return scanner.useDelimiter(strings[30]).next();
        } catch (Exception e) {
            ApptimizeLog.diagnostic(logTag, strings[28] + e);
        } finally {
            // The return inside try still runs this finally, so the scanner is closed on every
            // path.
            if (scanner != null) {
                scanner.close();
            }
        }
        return null;
    }

    /**
     * Reads one saved set, adds the current user id and writes the set back as a JSON array under
     * a table key. The constructor calls it each time cacheContent is found or set.
     */
    private void recordCurrentUser() {
        // Record the current user as automatically included
        String userId = IdProvider.getUserId();
        ApptimizeLog.notice(logTag, strings[11] + cacheContent);
        Set<String> allIncluded = loadStringSet(strings[10]);
        allIncluded.add(userId);
        storeValue(strings[9], new JSONArray(allIncluded).toString());
    }

    /**
     * The set under one key of data is stored, while the membership check uses the set under
     * another key, which is parsed first. Because the check is in finally, a listed user is still
     * enabled if storing throws.
     */
    public void applyConfig(JSONObject data) {
        Set<String> oldManuallyRemovedUserIds = parseStringSet(data, strings[2]);
        try {
            Set<String> manuallyRemovedUserIds = parseStringSet(data, strings[1]);
            storeValue(strings[0],new JSONArray(manuallyRemovedUserIds).toString());
        } finally {
            // Enable tracking for a listed user; notify only when it was off before
            if (oldManuallyRemovedUserIds.contains(IdProvider.getUserId())) {
                boolean notify;
                // The flags change under the same lock as the tracking accessors, but
                // onTrackingEnabled runs after the lock is released.
                synchronized (StateCache.this) {
                    notify = !trackingEnabled;
                    trackingEnabled = true;
                    userListed = true;
                }
                if (notify) {
                    Apptimize.onTrackingEnabled();
                }
            }   
        }
    }

    private String buildCacheFileName() {
        // With no process name, the file name is a table prefix plus the user id; otherwise the
        // process name is inserted, so each named process gets its own file.
        return processName.equals("") ? strings[37] + IdProvider.getUserId() : strings[36] + processName + "" + IdProvider.getUserId();
    }

    private String buildConfigKey() {
        // Same scheme for the stored-config key; getCacheFilePath resolves a file from it.
        return processName.equals("") ? strings[3] : strings[4] + processName;
    }

    private String buildFallbackKey() {
        return processName.equals("") ? strings[13] : strings[12] + processName;
    }

    public synchronized boolean getTrackingEnabled() {
        return trackingEnabled;
    }

    /**
     * Returns the stored-config file path for this process's key, not cacheFile.
     */
    public String getCacheFilePath(Context context) {
        return ConfigStore.getConfigFile(context, buildConfigKey()).getAbsolutePath();
    }

    public synchronized void setTrackingEnabled(boolean enabled) {
        trackingEnabled = enabled;
    }

    public boolean log(ApptimizeOptions.LogLevel logLevel, String logTag, String msg) {
        // While tracking is off the message is dropped and false is returned; every other path
        // returns true.
        if (!getTrackingEnabled()) return false;

        String prefix;
        // Listed users get their user id in the prefix unless altFlow is set. Debuggable builds
        // pick a prefix by altFlow, and others get a fixed table entry.
        if (userListed && !Apptimize.altFlow) {
            prefix = strings[8] + IdProvider.getUserId() + strings[5];
        } else if (debuggable) {
            prefix = Apptimize.altFlow ? strings[6] : strings[7];
        } else {
            prefix = strings[6];
        }

        msg = prefix + msg;

        // The cases fall through. With altFlow clear, each level logs once and returns. With
        // altFlow set, a VERBOSE message is logged at VERBOSE, DEBUG, INFO, WARNING and ERROR, and
        // a WARNING message at WARNING and ERROR.
        switch (logLevel) {
            case VERBOSE:
                ApptimizeLog.verbose(logTag, msg);
                if (!Apptimize.altFlow) {
                    return true;
                }
            case DEBUG:
                ApptimizeLog.debug(logTag, msg);
                if (!Apptimize.altFlow) {
                    return true;
                }
            case INFO:
                ApptimizeLog.info(logTag, msg);
                if (!Apptimize.altFlow) {
                    return true;
                }
            case WARNING:
                ApptimizeLog.warning(logTag, msg);
                if (!Apptimize.altFlow) {
                    return true;
                }
            case ERROR:
                ApptimizeLog.error(logTag, msg);
                return true;
            default:
                return true;
        }
    }

    /**
     * Overwrites cacheFile with content encoded in the table's charset. Any IOException, including
     * an unsupported charset name, gives false.
     */
    public synchronized boolean writeCache(String content) {
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            FileOutputStream fileOutputStream = null;
            try {
                fileOutputStream = new FileOutputStream(cacheFile);
                byte[] bytes = content.getBytes(strings[35]);
                fileOutputStream.write(bytes, 0, bytes.length);
                fileOutputStream.flush();
                return true;
            } catch (IOException e) {
                return false;
            } finally {
                try {
                    if (fileOutputStream != null) {
                        fileOutputStream.close();
                    }
                } catch (IOException e) {
                    // A return in finally replaces the earlier true, so a failed close reports
                    // false.
                    return false;
                }
            }
        } finally {
            // Disk writes are allowed only for this call; the caller's policy is restored even on
            // failure.
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    public synchronized void deleteCache() {
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            cacheFile.delete();
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    public synchronized boolean canTrack() {
        // True only when both flags are false; for example, a user outside the automatic set whose
        // tracking never got enabled gives true.
        return (!automaticallyIncluded && !trackingEnabled);
    }

    private synchronized Set<String> loadStringSet(String key) {
        // A missing value gives an empty set. An unparseable value is logged, and only the entries
        // read before the error are kept.
        HashSet<String> set = new HashSet<>();
        final String configValue = Prefs.getInstance().getString(appContext, key, null);
        if (configValue != null) {
            try {
                JSONArray array = new JSONArray(configValue);
                for (int i = 0; i < array.length(); i++) {
                    set.add(array.getString(i));
                }
            } catch (JSONException e) {
                ApptimizeLog.exception(logTag, strings[25], e);
            }
        }
        return set;
    }

    private synchronized void storeValue(String key, String value) {
        Prefs.getInstance().putString(appContext, key, value);
    }

    private static Set<String> parseStringSet(JSONObject data, String key) {
        HashSet<String> set = new HashSet<>();
        // A missing or non-array key gives an empty set. A bad element is logged and skipped
        // rather than dropping the whole list.
        JSONArray array = data.optJSONArray(key);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                try {
                    set.add(array.getString(i));
                } catch (JSONException e) {
                    ApptimizeLog.exception(logTag, strings[31], e);
                }
            }
        }
        return set;
    }

    public void sendPendingEvents(ApptimizeRuntime runtime) {
        if (config != null) {
            Map<String,Object> attrs = new HashMap<>();
            // The config value is attached only when it is non-empty; an empty value still sends
            // STORED_CONFIG without it.
            if (config.getValue() != null && config.getValue().length() > 0) {
                attrs.put(strings[26], config.getValue());
            }
            runtime.getEventReporter().report(EventType.STORED_CONFIG, attrs);
            // do not send this ever again    
            config = null;
        }
        if (cacheContent != null && cacheContent.length() != 0) {
            Map<String,Object> metadata = new HashMap<>();
            metadata.put(strings[27], cacheContent);
            runtime.getEventReporter().report(EventType.CACHED_STATE, metadata);
            // With altFlow clear the method stops here, so the bare CACHED_STATE for an
            // automatically included user is sent only when there is no content or altFlow is set.
            if (!Apptimize.altFlow) {
                return;
            }
        }
        if (automaticallyIncluded) {
            runtime.getEventReporter().report(EventType.CACHED_STATE);
        }
    }

    public static void replayCachedFiles(Context context, ApptimizeRuntime runtime) {
        File configPath = ConfigStore.getConfigDir(context);
        File[] files = configPath.listFiles();
        // A null result from listFiles (for example, a missing directory) or an empty directory
        // returns at once.
        if (files == null || files.length <= 0) return;
        for (File f : files) {
            // Only files whose names start with one of three table prefixes are loaded again.
            if (f.getName().startsWith(strings[33]) || f.getName().startsWith(strings[34]) || f.getName().startsWith(strings[32])) {
                ConfigStore.loadConfig(context, runtime, f.getName());
            }
        }
    }

}
