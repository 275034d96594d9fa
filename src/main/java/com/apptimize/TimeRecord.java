/*
 * Plain holder of a start time, an end time and a duration tied to a ResultsUploader; the fields
 * are public and mutable, and nothing checks that duration equals endTime minus startTime.
 */
package com.apptimize;

class TimeRecord {
    final ResultsUploader uploader;
    public long startTime;
    public long endTime;
    public long duration;

    TimeRecord(ResultsUploader uploader, long startTime, long endTime, long duration) {
        this.uploader = uploader;
        this.startTime = startTime;
        this.endTime = endTime;
        this.duration = duration;
    }
}
