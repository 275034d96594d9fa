/*
 * Hands out a fresh TimeRequestBuilder for each clock-change event.
 */
package com.apptimize;

final class TimeRequest {
    private TimeRequest() {
    }

    static TimeRequestBuilder create() {
        return new TimeRequestBuilder();
    }
}
