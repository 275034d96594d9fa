package com.apptimize;

// A store the stored configuration can be read from in one transaction.
interface ConfigSource {
    TransactionHandle beginTransaction();
}
