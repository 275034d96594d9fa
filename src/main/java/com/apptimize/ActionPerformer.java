package com.apptimize;

// Performs the actions of the resources whose rules match a view.
public class ActionPerformer {
    static final String TAG = ActionPerformer.class.getSimpleName();

    public void perform(Runnable action) {
        if (action == null) {
            return;
        }
        try {
            action.run();
        } catch (RuntimeException e) {
            ApptimizeLog.error(TAG, "Action failed", e);
        }
    }
}
