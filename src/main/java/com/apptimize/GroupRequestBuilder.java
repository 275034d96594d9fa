package com.apptimize;

/** Stands for the events dropped once 1000 are pending (code 12), with the pending count. */
final class GroupRequestBuilder extends EventBuilder {
    GroupRequestBuilder() {
        super(12, "overflow");
    }

    GroupRequestBuilder pending(int pending) {
        fields.put("pending", pending);
        return this;
    }
}
