/*
 * Runnable that holds a token, an API client, a context, a runtime and a shared AtomicBoolean.
 * When run, it passes Dispatcher.execute a log tag, a TokenCheckAction built from this instance
 * and the tag of this class.
 */
package com.apptimize;

import android.content.Context;

import java.util.concurrent.atomic.AtomicBoolean;

final class TokenCheckTask implements Runnable {
    final String val$token;
    final ApiClient val$apiClient;
    final Context val$ctx;
    final ApptimizeRuntime val$env;
    final AtomicBoolean val$checkPassed;

    TokenCheckTask(final String token, final ApiClient apiClient, final Context context, final ApptimizeRuntime env, final AtomicBoolean checkPassed) {
        super();
        this.val$token = token;
        this.val$apiClient = apiClient;
        this.val$ctx = context;
        this.val$env = env;
        this.val$checkPassed = checkPassed;
    }

    @Override
    public void run() {
        // The action receives this instance, not the values themselves.
        Dispatcher.execute(ApptimizeSupport.logTag, new TokenCheckAction(this), TokenCheckTask.tag);
    }

    /**
     * Filled once by the static block below from an encoded literal and interned.
     */
    private static final String tag;

    // The string is stored XOR-encoded with a five-character repeating key.
    static {
        final char[] chars = "".toCharArray();
        for (int position = 0; position < chars.length; position++) {
            chars[position] = (char) (chars[position] ^ (position % 5 == 0 ? 61 : position % 5 == 1 ? 113 : position % 5 == 2 ? 27 : position % 5 == 3 ? 14 : 50));
        }

        tag = new String(chars).intern();
    }
}
