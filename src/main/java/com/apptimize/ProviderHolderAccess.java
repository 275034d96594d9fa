package com.apptimize;

/** Marker parameter of ProviderHolder's package constructor. */
final class ProviderHolderAccess {
    private ProviderHolderAccess() {
    }
}
