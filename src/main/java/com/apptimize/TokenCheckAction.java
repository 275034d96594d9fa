package com.apptimize;

// Asks the server to confirm the pairing token of a TokenCheckTask and stores the answer in its flag.
final class TokenCheckAction implements Runnable {
    private final TokenCheckTask task;

    TokenCheckAction(TokenCheckTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.val$checkPassed.set(task.val$apiClient.checkToken(task.val$token));
    }
}
