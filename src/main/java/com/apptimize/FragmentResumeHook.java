/*
 * After the hooked method returns, hands its target object to the dispatcher's resume handling;
 * the arguments and result are ignored.
 */
package com.apptimize;

// After a fragment resumes (HookDispatcher's resume hook).
class FragmentResumeHook extends MethodHooks.MethodHook {
    final HookDispatcher dispatcher;

    FragmentResumeHook(HookDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    protected void call(Object target, Object[] args, Object result) {
        dispatcher.dispatchResume(target);
    }
}
