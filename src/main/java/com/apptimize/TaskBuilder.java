package com.apptimize;

/**
 * Builder handed out by ActivityTaskRunner.newBuilder(); it has no members in use yet.
 */
class TaskBuilder {
    final ActivityTaskRunner runner;

    TaskBuilder(ActivityTaskRunner runner) {
        this.runner = runner;
    }
}
