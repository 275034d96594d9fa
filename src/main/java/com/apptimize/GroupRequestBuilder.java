package com.apptimize;

/** Stands for the events dropped once 1000 are pending (code 12); group is the pending count. */
final class GroupRequestBuilder extends EventBuilder {
    GroupRequestBuilder() {
        super(12, "overflow");
    }

    GroupRequestBuilder group(int pending) {
        fields.put("pending", pending);
        return this;
    }
}
