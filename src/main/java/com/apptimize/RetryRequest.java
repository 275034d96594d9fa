package com.apptimize;

/** Marks that an upload is being retried. */
final class RetryRequest extends EventBuilder {
    private RetryRequest() {
        super(9, "retry");
    }

    static RetryRequest create() {
        return new RetryRequest();
    }
}
