/*
 * Installs method hooks on fragment lifecycle methods, which are found by name through the given
 * class loader. Each hooked event is fanned out to the registered FragmentLifecycleListener
 * instances. The constructor picks the fragment classes and calls registerHooks, which hooks four
 * methods per class. registerInflaterHook adds a view-creation hook for one fragment's runtime
 * class. The hook objects are built with this dispatcher, and the static forwarders at the bottom
 * give other classes a way to reach the private dispatch methods. A failure to find a class or
 * method is logged, and warnOnce adds one shared warning per instance.
 */
package com.apptimize;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class HookDispatcher {
    private static final String[] STRINGS;
    /**
     * The tag comes from DebugFlags' simple class name, not from this class's name.
     */
    static final String LOG_TAG = DebugFlags.class.getSimpleName();
    /**
     * Set by the first warnOnce call, so the general warning is logged at most once per instance.
     */
    private boolean warned;
    /**
     * A copy-on-write list lets listeners be added while a dispatch is iterating. Each dispatch
     * walks a snapshot, so a listener added mid-dispatch is first called on the next event.
     */
    private List<FragmentLifecycleListener> listeners;

    public HookDispatcher(ClassLoader classLoader) {
        this.listeners = new CopyOnWriteArrayList<FragmentLifecycleListener>();
        this.warned = false;
        // When hooking is unavailable, the constructor only logs and returns without installing
        // any hook; addListener still works on the empty list.
        if (!MethodHooks.isRunnable()) {
            ApptimizeLog.verbose(HookDispatcher.LOG_TAG, String.format(STRINGS[6]));
            return;
        }
        final String[] fragmentClassNames = { STRINGS[10], STRINGS[9] };
        boolean registered = false;
        // Both class names are tried in order, and a failure on one does not stop the other. With
        // DebugFlags.mode non-zero, the loop stops after the first name whatever its outcome.
        for (int length = fragmentClassNames.length, i = 0; i < length; ++i) {
            final String className = fragmentClassNames[i];
            try {
                this.registerHooks(classLoader.loadClass(className));
                registered = true;
            }
            catch (ClassNotFoundException ex) {
                // A missing class is only reported while none has been found yet.
                if (!registered && !className.equals(HookDispatcher.STRINGS[7])) {
                    this.warnOnce();
                    ApptimizeLog.debug(HookDispatcher.LOG_TAG, String.valueOf(HookDispatcher.STRINGS[8]) + className, ex);
                }
            }
            if (DebugFlags.mode != 0) {
                break;
            }
        }
    }
    
    private void registerHooks(final Class<?> clazz) {
        try {
            // The four hooks are installed in this order. If a lookup throws, hooks already
            // installed stay and the remaining ones are skipped. The first hook runs before a
            // method taking an Activity; the others run after no-argument methods.
            MethodHooks.hookBefore(ClassNames.findMethod(clazz, HookDispatcher.STRINGS[1], new Class[] { Activity.class }), new AttachHook(this));
            MethodHooks.hookAfter(ClassNames.findMethod(clazz, HookDispatcher.STRINGS[2], new Class[0]), new CreateHook(this));
            MethodHooks.hookAfter(ClassNames.findMethod(clazz, HookDispatcher.STRINGS[5], new Class[0]), new FragmentResumeHook(this));
            MethodHooks.hookAfter(ClassNames.findMethod(clazz, HookDispatcher.STRINGS[4], new Class[0]), new DestroyHook(this));
        }
        catch (NoSuchMethodException ex) {
            this.warnOnce();
            ApptimizeLog.exception(HookDispatcher.LOG_TAG, HookDispatcher.STRINGS[3], ex);
        }
    }
    
    final void registerInflaterHook(final Object fragment) {
        try {
            // The lookup uses the fragment's runtime class with a (LayoutInflater, ViewGroup,
            // Bundle) signature, so it targets that concrete class rather than the classes hooked
            // in the constructor.
            MethodHooks.hookAfter(ClassNames.findMethod(fragment.getClass(), HookDispatcher.STRINGS[11], new Class[] { LayoutInflater.class, ViewGroup.class, Bundle.class }), new CreateViewHook(this));
        }
        catch (NoSuchMethodException ex) {
            this.warnOnce();
            ApptimizeLog.exception(HookDispatcher.LOG_TAG, HookDispatcher.STRINGS[12], ex);
        }
    }
    
    private void warnOnce() {
        if (!this.warned) {
            ApptimizeLog.warn(HookDispatcher.LOG_TAG, HookDispatcher.STRINGS[0]);
            this.warned = true;
        }
    }
    
    private void dispatchActivityEvent(final Object fragment, final Activity activity) {
        // Every dispatch method uses this loop. With DebugFlags.mode 0, each listener is called in
        // registration order; otherwise only the first listener is called before the loop breaks.
        final Iterator<FragmentLifecycleListener> iterator = this.listeners.iterator();
        while (iterator.hasNext()) {
            iterator.next().onActivityEvent(fragment, activity);
            if (DebugFlags.mode == 0) {
                continue;
            }
            break;
        }
    }
    
    private void dispatchDestroy(final Object fragment) {
        final Iterator<FragmentLifecycleListener> iterator = this.listeners.iterator();
        while (iterator.hasNext()) {
            iterator.next().onDestroy(fragment);
            if (DebugFlags.mode == 0) {
                continue;
            }
            break;
        }
    }
    
    final void dispatchResume(final Object fragment) {
        final Iterator<FragmentLifecycleListener> iterator = this.listeners.iterator();
        while (iterator.hasNext()) {
            iterator.next().onResume(fragment);
            if (DebugFlags.mode == 0) {
                continue;
            }
            break;
        }
    }
    
    final void dispatchCreate(final Object fragment) {
        final Iterator<FragmentLifecycleListener> iterator = this.listeners.iterator();
        while (iterator.hasNext()) {
            iterator.next().onCreate(fragment);
            if (DebugFlags.mode == 0) {
                continue;
            }
            break;
        }
    }
    
    private void dispatchViewEvent(final Object fragment, final View view) {
        final Iterator<FragmentLifecycleListener> iterator = this.listeners.iterator();
        while (iterator.hasNext()) {
            iterator.next().onViewEvent(fragment, view);
            if (DebugFlags.mode == 0) {
                continue;
            }
            break;
        }
    }
    
    /**
     * Duplicates are not filtered, so a listener added twice receives each event twice.
     */
    public void addListener(final FragmentLifecycleListener listener) {
        this.listeners.add(listener);
    }

    // Entry points used by the hook callbacks.
    static void dispatchActivityEvent(final HookDispatcher dispatcher, final Object fragment, final Activity activity) {
        dispatcher.dispatchActivityEvent(fragment, activity);
    }

    static void dispatchDestroy(final HookDispatcher dispatcher, final Object fragment) {
        dispatcher.dispatchDestroy(fragment);
    }

    static void dispatchViewEvent(final HookDispatcher dispatcher, final Object fragment, final View view) {
        dispatcher.dispatchViewEvent(fragment, view);
    }
    
    // Strings are stored XOR-masked and decoded once when the class loads.
    static {
        final String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "" };
        final String[] decoded = new String[encoded.length];
        // Each character is XORed with one of five masks, chosen by its position modulo 5.
        for (int index = 0; index < encoded.length; index++) {
            final char[] chars = encoded[index].toCharArray();
            // The do-while below indexes chars before testing the length, so empty entries are
            // handled here to avoid reading chars[0] of an empty array.
            if (chars.length == 0) { decoded[index] = ""; continue; }
            int position = 0;
            do {
                int mask;
                switch (position % 5) {
                    case 0:
                        mask = 47;
                        break;
                    case 1:
                        mask = 73;
                        break;
                    case 2:
                        mask = 72;
                        break;
                    case 3:
                        mask = 54;
                        break;
                    default:
                        mask = 104;
                        break;
                }
                chars[position] = (char) (chars[position] ^ mask);
                position++;
            } while (position < chars.length);
            decoded[index] = new String(chars).intern();
        }
        STRINGS = decoded;
    }
}
