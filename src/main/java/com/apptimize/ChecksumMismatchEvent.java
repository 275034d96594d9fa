/*
 * Event payload built from a checksum report: the report's name, the process name, the checksum
 * received and our own checksum.
 */
package com.apptimize;

import java.util.HashMap;

/**
 * Payload of the CHECKSUM_MISMATCH event reported by ChecksumLogTask.
 */
class ChecksumMismatchEvent extends HashMap<String, Object> {
    final ChecksumLogTask task;

    ChecksumMismatchEvent(ChecksumLogTask task, String processName) {
        this.task = task;
        put("name", task.task.name);
        put("process", processName);
        put("value", task.task.msgChecksum);
        put("ourValue", task.task.myChecksum);
    }
}
