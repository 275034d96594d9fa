package com.apptimize;

/** Decides whether EventNameCollector collects names. */
interface CollectionGate {
    boolean isEnabled();

    boolean isOpen();
}
