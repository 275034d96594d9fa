package com.apptimize;

/** Configuration of EventNameCollector. */
interface CollectionConfig {
    boolean isExcluded();
}
