/*
 * Hands out one ViewPathStep per component class, ID and index from a process-wide LRU cache, so
 * repeated lookups of the same triple return the same instance until it is evicted. A helper
 * stores the parsed form of a string entry of a values map under a second key. Both use a string
 * table that the static block builds at class load.
 */
package com.apptimize;

import android.util.LruCache;

import java.util.Map;

public class ComponentCache {
  /**
   * LruCache counts each entry as one unit unless sizeOf is overridden, so this holds up to 10000
   * steps before evicting the least recently used.
   */
  private final static LruCache<ComponentKey, ViewPathStep> cache =
      new LruCache<ComponentKey, ViewPathStep>(10000);

  public static ViewPathStep getComponent(Class componentClass, String componentID, Integer idx) {
    // Class and ID must be non-null; idx may be null and is still part of the key.
    if (componentClass == null)
      throw new IllegalArgumentException(strings[1]);
    if (componentID == null)
      throw new IllegalArgumentException(strings[0]);

    ComponentKey componentKey = new ComponentKey(componentClass, componentID, idx);
    ViewPathStep component = cache.get(componentKey);
    // On a miss a new step is built and cached, so a later lookup with an equal key gets this same
    // instance.
    if (component == null) {
      component = new ViewPathStep(new ComponentDescriptor(componentClass, idx, componentID));
      cache.put(componentKey, component);
    }
    return component;
  }

  // Stores the parsed form of a string entry under a second key.
  static void normalizeValues(Map<String, Object> values) {
    // Only a String value is parsed; an absent key or another type leaves the map unchanged, and
    // the raw entry stays in place beside the parsed one.
    Object rawValue = values.get(strings[3]);
    if (rawValue instanceof String) {
      values.put(strings[2], ValueParser.parse((String)rawValue));
    }
  }

  private final static String[] strings;
  static {
    String[] cc = { "", "", "", "" };
    for (int i = 0; i < cc.length; i++) {
      char[] jj = cc[i].toCharArray();
      for (int p = 0; p < jj.length; p++) {
        switch(p%5) {
          case 0: {
            jj[p] = (char) (jj[p] ^ 'w');
            break;
          }
          case 1: {
            jj[p] = (char) (jj[p] ^ 'M');
            break;
          }
          case 2: {
            jj[p] = (char) (jj[p] ^ 'f');
            break;
          }
          case 3: {
            jj[p] = (char) (jj[p] ^ '"');
            break;
          }
          case 4: {
            jj[p] = (char) (jj[p] ^ ';');
            break;
          }
        }
      }
      cc[i] = new String(jj).intern();
    }
    strings=cc;
  }
}
