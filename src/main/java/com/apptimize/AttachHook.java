/*
 * Forwards each intercepted call to HookDispatcher.dispatchActivityEvent with the hooked object
 * and its first argument cast to Activity; the call's result is ignored.
 */
package com.apptimize;

import android.app.Activity;

// Before a fragment is attached to its activity.
class AttachHook extends MethodHooks.MethodHook {
    final HookDispatcher dispatcher;

    AttachHook(HookDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    protected void call(Object target, Object[] args, Object result) {
        HookDispatcher.dispatchActivityEvent(dispatcher, target, (Activity) args[0]);
    }
}
