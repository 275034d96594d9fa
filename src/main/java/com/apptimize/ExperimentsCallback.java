/*
 * Supplies the current experiment variants keyed by experiment id as a ValueSupplier, reading the
 * shared static Apptimize state under Apptimize.initLock. Each call to get either returns an empty
 * map, returns null when no core is set, or records the API call and returns the core's variants.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

final class ExperimentsCallback implements ValueSupplier<Map<Long, Map<String, Object>>> {

  final ApptimizeOptions options;

  private static final String[] messages;

  ExperimentsCallback(ApptimizeOptions options) {
    this.options = options;
  }

  @Override public Map<Long, Map<String, Object>> get() {
    // Holding initLock keeps stateCache and core from changing between the checks and the read
    // below.
    synchronized (Apptimize.initLock) {
      // When a state cache exists and its log call returns true, an empty map is returned and the
      // API call is not tracked.
      if (Apptimize.stateCache != null && Apptimize.stateCache.log(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.TAG,
          messages[1])) {
        return new HashMap<Long, Map<String, Object>>();
      }

      // A null core gives null rather than an empty map, so callers must handle both results.
      if (Apptimize.core == null) {
        ApptimizeLog.warn(Apptimize.TAG, messages[0]);
        return null;
      }

      // Tracking happens only on this path, just before the variants are read.
      Apptimize.trackApiCall(options, ApiCall.GET_EXPERIMENTS);
      return Apptimize.core.getVariantsById();
    }
  }

  static {
    // Strings are stored XOR-encoded with a five-step rotating key
    String[] encoded = new String[] {"", ""};
    String[] decoded = new String[encoded.length];
    for (int index = 0; index < encoded.length; index++) {
      char[] chars = encoded[index].toCharArray();
      for (int pos = 0; pos < chars.length; pos++) {
        int key;
        switch (pos % 5) {
          case 0:
            key = 108;
            break;
          case 1:
            key = 98;
            break;
          case 2:
            key = 90;
            break;
          case 3:
            key = 19;
            break;
          default:
            key = 68;
            break;
        }
        chars[pos] = (char) (chars[pos] ^ key);
      }
      decoded[index] = new String(chars).intern();
    }
    messages = decoded;
  }
}
