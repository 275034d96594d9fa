/*
 * Method hook that passes the target of the hooked call to HookDispatcher.dispatchDestroy and
 * ignores the arguments and return value.
 */
package com.apptimize;

// After a fragment is destroyed.
class DestroyHook extends MethodHooks.MethodHook {
    final HookDispatcher dispatcher;

    DestroyHook(HookDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    protected void call(Object target, Object[] args, Object result) {
        HookDispatcher.dispatchDestroy(dispatcher, target);
    }
}
