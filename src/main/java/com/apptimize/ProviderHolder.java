/*
 * Mutable holder for a value factory and an instance provider, read and written through static
 * accessors that take the holder as an argument; both fields stay null until set.
 */
package com.apptimize;

class ProviderHolder<T> {
    private ValueFactory<T> factory;
    private ValueProvider<T> instanceProvider;

    private ProviderHolder() {};

    /**
     * The access argument is unused; this constructor only delegates to the private one.
     */
    ProviderHolder(ProviderHolderAccess access) {
        this();
    }

    /**
     * Returns the value just stored, so a call can sit inside an assignment.
     */
    static ValueProvider setInstanceProvider(ProviderHolder holder, ValueProvider instanceProvider) {
        holder.instanceProvider = instanceProvider;
        return instanceProvider;
    }

    static ValueFactory setFactory(ProviderHolder holder, ValueFactory factory) {
        holder.factory = factory;
        return factory;
    }

    static ValueFactory getFactory(ProviderHolder holder) {
        return holder.factory;
    }

    static ValueProvider getInstanceProvider(ProviderHolder holder) {
        return holder.instanceProvider;
    }
}
