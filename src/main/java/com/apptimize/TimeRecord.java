package com.apptimize;

class TimeRecord {
    final ExperimentAssigner assigner;
    public long startTime;
    public long endTime;
    public long duration;

    TimeRecord(ExperimentAssigner assigner, long startTime, long endTime, long duration) {
        this.assigner = assigner;
        this.startTime = startTime;
        this.endTime = endTime;
        this.duration = duration;
    }
}
