/*
 * Only hands out new BatchResultBuilder instances; its private constructor stops it from being
 * instantiated.
 */
package com.apptimize;

final class BatchResultRequest {
    private BatchResultRequest() {
    }

    static BatchResultBuilder create() {
        return new BatchResultBuilder();
    }
}
