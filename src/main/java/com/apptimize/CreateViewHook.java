/*
 * Method hook run after a call that returns a view: a View result goes with the call's target to
 * HookDispatcher.dispatchViewEvent, and any other result is ignored.
 */
package com.apptimize;

import android.view.View;

// After a fragment has created its view.
class CreateViewHook extends MethodHooks.MethodHook {
    final HookDispatcher dispatcher;

    CreateViewHook(HookDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    protected void call(Object target, Object[] args, Object result) {
        if (result instanceof View) {
            HookDispatcher.dispatchViewEvent(dispatcher, target, (View) result);
        }
    }
}
