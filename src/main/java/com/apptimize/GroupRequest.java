/*
 * Entry point returning a fresh GroupRequestBuilder for each overflow event.
 */
package com.apptimize;

final class GroupRequest {
    private GroupRequest() {
    }

    static GroupRequestBuilder create() {
        return new GroupRequestBuilder();
    }
}
