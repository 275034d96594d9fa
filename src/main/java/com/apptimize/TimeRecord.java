package com.apptimize;

class TimeRecord {
    final ResultsUploader assigner;
    public long startTime;
    public long endTime;
    public long duration;

    TimeRecord(ResultsUploader assigner, long startTime, long endTime, long duration) {
        this.assigner = assigner;
        this.startTime = startTime;
        this.endTime = endTime;
        this.duration = duration;
    }
}
