/*
 * Logs an error about a checksum mismatch and then dispatches a CHECKSUM_MISMATCH event, using the
 * fields of the ChecksumReportTask it wraps. The format string is rebuilt once at class load by a
 * character-by-character XOR pass. run fills it with the task's name, the current process name,
 * the message checksum and the local checksum, in that order.
 */
package com.apptimize;

class ChecksumLogTask implements Runnable {
    private static final String logFormat;
    /**
     * Supplies the name, both checksums and the owner whose context and dispatcher run uses.
     */
    final ChecksumReportTask task;

    // Decodes the obfuscated format string
    static {
        char[] chars = ""
                .toCharArray();
        int length = chars.length;
        int pos = 0;
        int limit = length;
        char[] buffer = chars;
        int state;
        if (length == 1) {
            state = 0;
        } else {
            state = 1;
        }
        // State 1 ends the loop once pos reaches the length and otherwise switches to state 0.
        // State 0 XORs the character at pos with a key picked by pos mod 5 and advances pos by
        // one, so each character is transformed exactly once.
        while (true) {
            if (state == 0) {
                char[] work = buffer;
                int at = pos;
                while (true) {
                    char c = work[at];
                    int key;
                    switch (pos % 5) {
                        case 0:
                            key = 36;
                            break;
                        case 1:
                            key = 93;
                            break;
                        case 2:
                            key = 21;
                            break;
                        case 3:
                            key = 28;
                            break;
                        default:
                            key = 93;
                            break;
                    }
                    work[at] = (char) (c ^ key);
                    pos++;
                    if (limit != 0) {
                        break;
                    }
                    work = buffer;
                    at = limit;
                }
                state = 1;
                continue;
            }
            if (limit <= pos) {
                logFormat = new String(buffer).intern();
                break;
            }
            state = 0;
        }
    }

    ChecksumLogTask(final ChecksumReportTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        // The process name is looked up once and shared by the log line and the event, so both
        // report the same value.
        final String currentProcessName = ApptimizeSupport.getCurrentProcessName(this.task.owner.context);
        ApptimizeLog.error(ServiceBridge.TAG,
                String.format(ChecksumLogTask.logFormat, this.task.name, currentProcessName, this.task.msgChecksum,
                        this.task.myChecksum));
        this.task.owner.dispatcher.dispatch(EventType.CHECKSUM_MISMATCH, new ChecksumMismatchEvent(this, currentProcessName));
    }
}
