/*
 * Rebuilds a LoadedConfig from a JSON document kept in a ConfigSource. loadConfig reads the stored
 * text in one short transaction and parses it. parseConfig then turns the nested request object
 * into a ParsedConfig, takes the key set from parseKeys, picks the matching request items, and
 * fills the value, variant-id and variant collections through parseEntries. The JSON member names
 * and log messages come from the strings table, which the static initializer builds once. An
 * exception thrown while parsing ends as a logged null instead of reaching the caller.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoredConfigReader {
    private static final String logTag = StoredConfigReader.class.getSimpleName();
    /**
     * Holds thirteen entries, filled in index order 0 to 12 by the static initializer and
     * afterwards only read by index.
     */
    private static final String[] strings;

    // Decodes the obfuscated string table
    static {
        // Each pass of the outer loop transforms one literal, and the switch on currentCase stores
        // the result. nextCase starts at -1, so the default branch fills slot 0, case 0 fills slot
        // 1, and so on until case 11 fills slot 12; target always refers to decoded.
        String[] decoded = new String[13];
        String[] target = decoded;
        int index = 0;
        String encoded = "";
        int nextCase = -1;
        outer:
        while (true) {
            int currentCase = nextCase;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int limit = length;
            char[] buffer = chars;
            int state;
            // State 1 checks whether every character is done, and state 0 changes one character
            // and then returns to state 1. A one-character literal starts in state 0, so its
            // single character is changed before the end check.
            if (length == 1) {
                state = 0;
            } else {
                state = 1;
            }
            while (true) {
                if (state == 0) {
                    char[] work = buffer;
                    int at = pos;
                    while (true) {
                        char c = work[at];
                        int key;
                        // The XOR value cycles through five constants chosen by position modulo 5,
                        // so positions 0 and 5 use the same value.
                        switch (pos % 5) {
                            case 0:
                                key = 85;
                                break;
                            case 1:
                                key = 106;
                                break;
                            case 2:
                                key = 94;
                                break;
                            case 3:
                                key = 77;
                                break;
                            default:
                                key = 108;
                                break;
                        }
                        work[at] = (char) (c ^ key);
                        pos++;
                        if (limit != 0) {
                            break;
                        }
                        work = buffer;
                        at = limit;
                    }
                    state = 1;
                    continue;
                }
                if (limit <= pos) {
                    String value = new String(buffer).intern();
                    switch (currentCase) {
                        case 0:
                            target[index] = value;
                            target = decoded;
                            index = 2;
                            encoded = "";
                            nextCase = 1;
                            continue outer;
                        case 1:
                            target[index] = value;
                            target = decoded;
                            index = 3;
                            encoded = "";
                            nextCase = 2;
                            continue outer;
                        case 2:
                            target[index] = value;
                            target = decoded;
                            index = 4;
                            encoded = "";
                            nextCase = 3;
                            continue outer;
                        case 3:
                            target[index] = value;
                            target = decoded;
                            index = 5;
                            encoded = "";
                            nextCase = 4;
                            continue outer;
                        case 4:
                            target[index] = value;
                            target = decoded;
                            index = 6;
                            encoded = "";
                            nextCase = 5;
                            continue outer;
                        case 5:
                            target[index] = value;
                            target = decoded;
                            index = 7;
                            encoded = "";
                            nextCase = 6;
                            continue outer;
                        case 6:
                            target[index] = value;
                            target = decoded;
                            index = 8;
                            encoded = "";
                            nextCase = 7;
                            continue outer;
                        case 7:
                            target[index] = value;
                            target = decoded;
                            index = 9;
                            encoded = "";
                            nextCase = 8;
                            continue outer;
                        case 8:
                            target[index] = value;
                            target = decoded;
                            index = 10;
                            encoded = "";
                            nextCase = 9;
                            continue outer;
                        case 9:
                            target[index] = value;
                            target = decoded;
                            index = 11;
                            encoded = "";
                            nextCase = 10;
                            continue outer;
                        case 10:
                            target[index] = value;
                            target = decoded;
                            index = 12;
                            encoded = "";
                            nextCase = 11;
                            continue outer;
                        case 11:
                            target[index] = value;
                            // Only this last case assigns the static final field, after all 13
                            // slots are set, and it leaves both loops.
                            strings = decoded;
                            break outer;
                        default:
                            target[index] = value;
                            target = decoded;
                            index = 1;
                            encoded = "";
                            nextCase = 0;
                            continue outer;
                    }
                }
                state = 0;
            }
        }
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // The cast to the type parameter is unchecked and erased, so a checked throwable passes
        // out unwrapped. Callers write throw sneakyThrow(...) only so that the compiler sees the
        // method end there.
        throw (T) thrown;
    }

    static JSONObject loadConfigJson(final ConfigSource configSource) {
        // The transaction covers only the read. It is marked successful once read returns and is
        // ended in the finally block even when read throws; parsing happens after it closes.
        final TransactionHandle transaction = configSource.beginTransaction();
        String storedJson;
        try {
            storedJson = transaction.read(StoredConfigReader.strings[8]);
            transaction.setSuccessful();
        }
        finally {
            transaction.end();
        }
        // A missing value gives null without any log. Text that is not a JSON object is logged and
        // also gives null, so callers cannot tell the two cases apart from the result.
        try {
            if (storedJson != null) {
                return new JSONObject(storedJson);
            }
            return null;
        }
        catch (JSONException ex) {
            ApptimizeLog.error(StoredConfigReader.logTag, StoredConfigReader.strings[9]);
            return null;
        }
    }

    /**
     * Returns the object under strings[11]. It returns null when the input is null or that member
     * is absent or not an object, and logs a debug line only when one is found.
     */
    public static JSONObject extractNestedObject(final JSONObject jsonObject) {
        JSONObject nested = null;
        if (jsonObject != null) {
            nested = jsonObject.optJSONObject(StoredConfigReader.strings[11]);
            if (nested != null) {
                ApptimizeLog.debug(StoredConfigReader.logTag, StoredConfigReader.strings[10]);
                return nested;
            }
        }
        return nested;
    }

    /**
     * Returns null in three cases. The first is nothing stored or unparsable text, logged at debug
     * level. The second is an exception from parseConfig, logged as an error. The third is a
     * parsed request that is not a ListRequest.
     */
    public static LoadedConfig loadConfig(final ConfigSource configSource, final ApptimizeRuntime apptimizeRuntime) {
        final JSONObject json = loadConfigJson(configSource);
        if (json == null) {
            ApptimizeLog.debug(StoredConfigReader.logTag, StoredConfigReader.strings[7]);
            return null;
        }
        ApptimizeLog.debug(StoredConfigReader.logTag, StoredConfigReader.strings[5]);
        try {
            return parseConfig(json, apptimizeRuntime);
        }
        catch (Exception ex) {
            // Catching Exception also covers the exceptions that parseKeys rethrows through
            // sneakyThrow.
            ApptimizeLog.error(StoredConfigReader.logTag, StoredConfigReader.strings[6]);
            return null;
        }
    }

    private static LoadedConfig parseConfig(final JSONObject jsonObject, final ApptimizeRuntime apptimizeRuntime) throws JSONException {
        // getJSONObject throws when the strings[12] member is missing or is not an object, and
        // loadConfig turns that into a logged null.
        final ParsedConfig parsed = ParsedConfig.fromJson(jsonObject.getJSONObject(StoredConfigReader.strings[12]), apptimizeRuntime);
        // Only a list request carries the items that the key set and item map are built from, so
        // any other request yields null.
        if (!(parsed.getRequest() instanceof ListRequest)) {
            return null;
        }
        final HashMap<String, ExperimentValue> values = new HashMap<String, ExperimentValue>();
        final HashMap<String, Long> variantIds = new HashMap<String, Long>();
        final HashSet<Long> variants = new HashSet<Long>();
        // The key set must exist before collectMatching, which keeps only the request items whose
        // key is in it. extra is passed on as an empty list.
        final Set<String> keys = parseKeys(jsonObject, parsed);
        final ArrayList extra = new ArrayList();
        final Map items = StoredConfigHelpers.collectMatching(parsed, keys);
        parseEntries(jsonObject, values, variantIds, variants);
        return new LoadedConfig(parsed, values, items, variantIds, variants, keys, extra);
    }

    private static void parseEntries(final JSONObject jsonObject, final Map<String, ExperimentValue> values, final Map<String, Long> variantIds, final Set<Long> variants) throws JSONException {
        final int flag = Limits.flag;
        // Entries live in an object keyed by name. When that object is absent, all three
        // collections stay empty and loading still succeeds.
        final JSONObject entries = jsonObject.optJSONObject(StoredConfigReader.strings[1]);
        if (entries != null) {
            final Iterator keys = entries.keys();
            while (keys.hasNext()) {
                final String name = (String) keys.next();
                final ConfigEntry entry = ConfigEntry.fromJson(entries.getJSONObject(name));
                // Each entry repeats its own name. A mismatch throws and aborts the whole load
                // instead of skipping only that entry.
                if (!name.equals(entry.name)) {
                    throw new JSONException(StoredConfigReader.strings[0]);
                }
                // variants gathers the distinct variant ids across entries, while putNamedEntry
                // maps each name to its value and to its variant id.
                variants.add(entry.variant.getId());
                StoredConfigHelpers.putNamedEntry(entry, values, variantIds);
                if (flag != 0) {
                    return;
                }
            }
        }
    }

    private static Set<String> parseKeys(final JSONObject jsonObject, final ParsedConfig parsedConfig) {
        try {
            final int flag = Limits.flag;
            final HashSet<String> keys = new HashSet<String>();
            // Without the strings[4] member, the key set falls back to the keys of the request
            // items. With it, the keys come from the JSON array named by strings[2].
            if (!jsonObject.has(StoredConfigReader.strings[4])) {
                final LoadRequest request = parsedConfig.getRequest();
                if (request instanceof ListRequest) {
                    final Iterator iterator = ((ListRequest) request).getItems().iterator();
                    do {
                        if (!iterator.hasNext()) {
                            return keys;
                        }
                        keys.add(((ConfigItem) iterator.next()).getKey());
                    } while (flag == 0);
                }
                return keys;
            }
            final JSONArray jsonArray = jsonObject.getJSONArray(StoredConfigReader.strings[2]);
            int i = 0;
            while (i < jsonArray.length()) {
                final String key = jsonArray.getString(i);
                // A null or empty entry rejects the whole array. Repeated keys collapse in the
                // HashSet, so ["a", "a", "b"] yields {a, b}.
                if (key == null || "".equals(key)) {
                    throw new ConfigException(StoredConfigReader.strings[3]);
                }
                keys.add(key);
                ++i;
                if (flag != 0) {
                    break;
                }
            }
            return keys;
        }
        catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }
}
