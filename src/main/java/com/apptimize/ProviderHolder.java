package com.apptimize;

class ProviderHolder<T> {
    private ValueFactory<T> factory;
    private ValueProvider<T> instanceProvider;

    private ProviderHolder() {};

    ProviderHolder(ProviderHolderAccess access) {
        this();
    }

    static ValueProvider _access$202(ProviderHolder holder, ValueProvider instanceProvider) {
        holder.instanceProvider = instanceProvider;
        return instanceProvider;
    }

    static ValueFactory _access$302(ProviderHolder holder, ValueFactory factory) {
        holder.factory = factory;
        return factory;
    }

    static ValueFactory _access$300(ProviderHolder holder) {
        return holder.factory;
    }

    static ValueProvider _access$200(ProviderHolder holder) {
        return holder.instanceProvider;
    }
}
