package com.apptimize;

// Handles one kind of StoreChannel event.
interface StoreHandler {
    void handle(StoreChannel channel);
}
