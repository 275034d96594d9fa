package com.apptimize;

public interface ValueSupplier<E> {

	/**
	 * Returns the value corresponding to this supplier.
	 */
	public E get();
}
