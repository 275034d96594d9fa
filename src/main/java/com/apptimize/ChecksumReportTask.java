package com.apptimize;

/**
 * Fires when the state checksum the service sent still differs from ours after the delay.
 */
class ChecksumReportTask implements Runnable {
    final ServiceBridge owner;
    final String name;
    final long msgChecksum;
    final long myChecksum;

    ChecksumReportTask(ServiceBridge owner, String name, long msgChecksum, long myChecksum) {
        this.owner = owner;
        this.name = name;
        this.msgChecksum = msgChecksum;
        this.myChecksum = myChecksum;
    }

    @Override
    public void run() {
        ExecutorHolder.singleThreadExecutor.execute(new ChecksumLogTask(this));
    }
}
