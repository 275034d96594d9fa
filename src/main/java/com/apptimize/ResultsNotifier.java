/*
 * A Runnable that captures a session and new results; when run, it dispatches a delivery task
 * built from itself to the session's listener handler.
 */
package com.apptimize;

class ResultsNotifier implements Runnable {
    final Session session;
    final ResultsV3 newResultsV3;

    ResultsNotifier(Session session, ResultsV3 newResultsV3) {
        this.session = session;
        this.newResultsV3 = newResultsV3;
    }

    @Override
    public void run() {
        Dispatcher.dispatch(Session.listenerHandler, new ResultsDeliveryTask(this));
    }
}
