package com.apptimize;

/** Records that the wall clock went back: the last adjusted time and the new clock. */
final class TimeRequestBuilder extends EventBuilder {
    TimeRequestBuilder() {
        super(7, "clockChange");
    }

    TimeRequestBuilder previousTime(long time) {
        fields.put("previousTime", time);
        return this;
    }

    TimeRequestBuilder currentTime(long time) {
        fields.put("currentTime", time);
        return this;
    }
}
