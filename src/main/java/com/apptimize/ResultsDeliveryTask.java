package com.apptimize;

/** Hands the results of a ResultsNotifier to its Session on the listener thread. */
final class ResultsDeliveryTask implements Runnable {
    private final ResultsNotifier notifier;

    ResultsDeliveryTask(ResultsNotifier notifier) {
        this.notifier = notifier;
    }

    @Override
    public void run() {
        notifier.session.deliverUpdate(notifier.newResultsV3);
    }
}
