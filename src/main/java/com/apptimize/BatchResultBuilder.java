package com.apptimize;

/** An uploaded batch: server date and the first and last sequence numbers in it. */
final class BatchResultBuilder extends EventBuilder {
    BatchResultBuilder() {
        super(8, "uploaded");
    }

    BatchResultBuilder date(long date) {
        fields.put("date", date);
        return this;
    }

    BatchResultBuilder first(long sequence) {
        fields.put("first", sequence);
        return this;
    }

    BatchResultBuilder last(long sequence) {
        fields.put("last", sequence);
        return this;
    }
}
