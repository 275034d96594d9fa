package com.apptimize;

import java.util.Map;

/**
 * A key-value store.
 */
public interface PropertyStore {

	/** Returns all properties. */
	Map<String, Object> getAll();

	/** Returns the value stored under the key. */
	Object get(String key);

	boolean contains(String key);

	boolean isSet(String key);
}
