package com.apptimize;

// After a fragment is created: report it and watch its view creation.
class CreateHook extends MethodHooks.MethodHook {
    final HookDispatcher dispatcher;

    CreateHook(HookDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    protected void call(Object target, Object[] args, Object result) {
        dispatcher.registerInflaterHook(target);
        dispatcher.dispatchCreate(target);
    }
}
