package com.apptimize;

import android.os.TransactionTooLargeException;

/**
 * The RemoteException type after which a send is retried (API 15+).
 */
final class RemoteErrorTypes {
    static final Class<?> retryableType = TransactionTooLargeException.class;

    private RemoteErrorTypes() {
    }
}
