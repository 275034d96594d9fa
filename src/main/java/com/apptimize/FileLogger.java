/*
 * Appends JSON log entries as text lines to a file in the context's files directory, gated by the
 * compile-time BuildFlags.enabled and a runtime enabled flag. The log methods build a JSONObject
 * and pass it to write. On first use, write opens the file and starts a session from the runtime's
 * session counter. It then prefixes every output line with the session id and a running sequence
 * number. setup must supply a context before anything is written, and all state is static and
 * shared by every caller.
 */
package com.apptimize;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Debug logger that appends JSON entries to a file in the app's files directory.
 */
public class FileLogger {
    static private final String TAG = FileLogger.class.getSimpleName();
    static private ApptimizeRuntime runtime = null;

    static private Context context = null;
    /**
     * Runtime switch; every log method and write return early while it is false, so entries are
     * dropped, not buffered.
     */
    static private boolean enabled = false;

    /**
     * Opened lazily by write in append mode and closed by disable; null means the next write tries
     * to open it again.
     */
    static private OutputStreamWriter writer = null;
    /**
     * Counts output lines rather than entries, and keeps counting across sessions because disable
     * does not reset it.
     */
    static private int sequence = 0;
    /**
     * Replaced with the runtime counter's next value each time write opens the file.
     */
    static private int sessionId = 0;

    private static final String[] strings;

    // Decode the obfuscated string table
    static {
        // Each entry becomes a string by XOR-ing every char with one of five keys picked by its
        // index modulo 5, then interning it; for example index 7 uses 9, since 7 % 5 is 2.
        final String[] encoded = new String[] {
                "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", ""
        };
        final String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            final char[] chars = encoded[i].toCharArray();
            for (int j = 0; j < chars.length; j++) {
                final int shift;
                switch (j % 5) {
                    case 0:
                        shift = 76;
                        break;
                    case 1:
                        shift = 47;
                        break;
                    case 2:
                        shift = 9;
                        break;
                    case 3:
                        shift = 77;
                        break;
                    default:
                        shift = 41;
                        break;
                }
                chars[j] = (char) (chars[j] ^ shift);
            }
            decoded[i] = new String(chars).intern();
        }
        strings = decoded;
    }

    /**
     * Setup the file logger.
     */
    public static void setup(final ApptimizeRuntime runtimeIn, final Context contextIn) {
        // Both fields stay null unless BuildFlags.enabled is set, in which case write returns at
        // its context check.
        if (BuildFlags.enabled) {
            runtime = runtimeIn;
            context = contextIn;
        }
    }

    /**
     * Enable the file logger.
     */
    public static void enable() {
        enabled = true;
    }

    /**
     * Disable the file logger.
     */
    public static void disable() {
        // The stack is logged before enabled is cleared, since logStack returns early once the
        // flag is false.
        logStack(strings[17]);
        enabled = false;
        if (writer != null) {
            try {
                // Close errors are ignored, and finally nulls the writer either way, so a later
                // enable reopens the file and starts a new session.
                writer.close();
            } catch (IOException ignored) {
            } finally {
                writer = null;
            }
        }
    }

    /**
     * Log a single value to the backing file.
     * @param key key said value should be logged under inside the JSON dictionary
     * @param value Any JSONObject-able type
     */
    public static void logValue(final String key, final Object value) {
        if (!BuildFlags.enabled) {
            return;
        }
        if (enabled == false) {
            return;
        }

        final String string;
        if (value == null) {
            // A null value is replaced by a fixed table string rather than skipped.
            string = strings[14];
        } else {
            string = value.toString();
        }

        // Values containing either of these two table strings are dropped silently.
        if (string.contains(strings[15])) {
            return;
        }
        if (string.contains(strings[16])) {
            return;
        }

        try {
            // The value is stored as its toString text, not as the original object.
            write("", new JSONObject().put(key, string));
        } catch (final JSONException e) {
            // If building the object fails, an empty object is still written so the call leaves a
            // line in the file.
            write("", new JSONObject());
        }
    }

    public static void logValueWithStack(final String key, final Object value) {
        if (!BuildFlags.enabled) {
            return;
        }
        if (enabled == false) {
            return;
        }

        final String string;
        if (value == null) {
            string = strings[18];
        } else {
            string = value.toString();
        }


        if (string.contains(strings[20])) {
            return;
        }


        try {
            // Adds the current thread's stack trace, flattened by Arrays.toString, under a second
            // key.
            write("", new JSONObject().put(key, string).put(strings[19], Arrays.toString(Thread.currentThread().getStackTrace())));
        } catch (final JSONException e) {
            write("", new JSONObject());
        }
    }

    public static void logStack(final String description) {
        if (!BuildFlags.enabled || !enabled) {
            return;
        }

        try {
            write("", new JSONObject().put(strings[21], description).put(strings[22], Arrays.toString(Thread.currentThread().getStackTrace())));
        } catch (final JSONException e) {
            write("", new JSONObject());
        }
    }

    public static void logList(final String description, final List<ResourceRef> items) {
        // Read once before the loop; when non-zero only the first item is added, so a list of
        // three yields a one-element array.
        final int singlePass = FlowFlags.singlePass;
        if (!BuildFlags.enabled || !enabled) {
            return;
        }

        try {
            final JSONArray listItems = new JSONArray();
            for (final ResourceRef resource : items) {
                listItems.put(resource.toJson());
                if (singlePass != 0) {
                    break;
                }
            }

            write("", new JSONObject().put(strings[2], description).put(strings[1], Arrays.toString(Thread.currentThread().getStackTrace())).put(strings[0], listItems));
        } catch (final JSONException e) {
            write("", new JSONObject());
        }
    }

    /*
     * This writes a JSONObject to the backing file with a label
     */
    public synchronized static void write(final String label, final JSONObject data) {
        // Three gates: compile flag, runtime flag and a context from setup. The method is static
        // synchronized, so concurrent writes are serialized on the class lock.
        if (!BuildFlags.enabled) {
            return;
        }
        if (enabled == false) {
            return;
        }
        if (context == null) {
            return;
        }

        /*
         * Load the or create the file on disk for the first time
         */
        if (writer == null) {
            try {
                ApptimizeLog.trace(TAG, strings[6] + context.getFilesDir().getAbsolutePath());

                final File outputFile = new File(context.getFilesDir().getAbsolutePath(), strings[11]);
                // Opened in append mode, so entries from earlier sessions stay in the file; the
                // encoding name comes from the table.
                writer = new OutputStreamWriter(new FileOutputStream(outputFile, true), strings[9]);

                System.out.println(strings[10] + writer + strings[12] + outputFile);

                // Create a new session
                sessionId = runtime.getSessionCounter().next();
                // This nested logStack re-enters write under the same class lock; writer is
                // already set, so the session marker is written before the entry that caused the
                // open.
                logStack(strings[5] + sessionId);
            }
            catch (Exception e) {
                // Any failure here is only logged; if the stream was never created writer stays
                // null and the next call retries, and a null runtime also lands here.
                ApptimizeLog.error(TAG, strings[13], e);
            }
        }

        if (writer != null) {
            try {
                // Each part gets a session and sequence prefix
                final String[] parts = data.toString(4).split(strings[7]);
                for (int i = 0; i < parts.length; i++) {

                    // Label, session id, sequence and a table separator run together; label "",
                    // session 3 and sequence 12 give "312" before the separator.
                    final String key = "" + label + sessionId + "" + sequence + strings[4];
                    final String line = key + parts[i];
                    sequence += 1;

                    if (writer != null) {
                        try {
                            // A failed line write is ignored and the remaining parts are still
                            // attempted; sequence has already advanced.
                            writer.write(line + "\n");
                        }
                        catch (Exception e) {
                            // ignored
                        }
                    }
                }

                try {
                    writer.flush();
                }
                catch (Exception e) {
                    // ignored
                }
            }
            catch (final JSONException e) {
                // Only a JSONException from toString reaches here, and the entry is then reported
                // through ApptimizeLog instead of the file.
                ApptimizeLog.error(TAG, strings[8] + label + strings[3] + data, e);
            }
        }
    }

}
