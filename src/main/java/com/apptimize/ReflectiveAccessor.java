/*
 * Gets and sets a T value on V objects and exposes the backing reflected Method.
 */
package com.apptimize;

import java.lang.reflect.Method;

public interface ReflectiveAccessor<T,V> {
	public Method getMethod() throws NoSuchMethodException;
	public Class<V> getType();
	public void set(V obj, T val);
	public T get(V obj);
}
