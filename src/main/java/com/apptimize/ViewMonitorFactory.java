/*
 * Keeps one monitor per Android view and builds the right kind of monitor when a view is first
 * seen. track chooses the kind by testing, in order, for AdapterView, a group per GroupDetector, a
 * ViewMonitorRegistry match, and otherwise a plain ViewNode. A view that is already tracked keeps
 * its monitor, which is just updated. trackEditable does the same for AdapterItemMonitor,
 * replacing a monitor of any other kind. The helper objects are built in the constructor around
 * this factory, and the getters expose the injected collaborators.
 */
package com.apptimize;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Creates monitors for Android views and keeps them indexed by view.
 */
public class ViewMonitorFactory {

    private static final String[] STRINGS = {
            decode(""), decode("")
    };

    private final static String TAG = ViewMonitorFactory.class.getSimpleName();

    /**
     * Weak keys let a view be garbage-collected without removing its monitor by hand; reads and
     * writes go through the synchronized registerMonitor and getMonitor.
     */
    final private Map<View, TrackedNode> monitors = new WeakHashMap<View, TrackedNode>();

    private final Registry registry;
    private final ActivityTaskRunner taskRunner;
    private final ApptimizeRuntime sdkContext;
    private final ActionPerformer actionPerformer;
    private final AdapterWatcher adapterWatcher;
    private final GroupDetector groupDetector;
    private final ViewListenerBinder listenerBinder;
    private final ViewEventBinder eventBinder;
    private final ViewMonitorRegistry monitorRegistry;

    public static int count = 0;

    // Undoes the XOR encoding of the string table.
    private static String decode(final String encoded) {
        // Empty input returns at once. Otherwise each char is XORed with a mask picked by its
        // index modulo 5, using this class's own masks.
        if (encoded.isEmpty()) return encoded;
        char[] chars = encoded.toCharArray();
        int index = 0;
        do {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 28;
                    break;
                case 1:
                    mask = 62;
                    break;
                case 2:
                    mask = 99;
                    break;
                case 3:
                    mask = 54;
                    break;
                default:
                    mask = 18;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
            index++;
        } while (index < chars.length);
        return new String(chars).intern();
    }

    public ViewMonitorFactory(final ClassLoader loader,
                              final Registry registry,
                              final ActivityTaskRunner taskRunner,
                              final ActionPerformer actionPerformer,
                              final ApptimizeRuntime sdkContext) {
        this.registry = registry;
        this.taskRunner = taskRunner;
        this.actionPerformer = actionPerformer;
        // The helpers are created here and each is given this factory and/or sdkContext.
        this.adapterWatcher = new AdapterWatcher(this, sdkContext);
        this.groupDetector = new GroupDetector(sdkContext);
        this.listenerBinder = new ViewListenerBinder(this);
        this.eventBinder = new ViewEventBinder(this);
        this.monitorRegistry = new ViewMonitorRegistry(this, loader, sdkContext);
        this.sdkContext = sdkContext;
    }

    public boolean isUnsupported(final View v) {
        // Returns true when v is not an instance of the class named by STRINGS[1]. It also returns
        // true, after a warning, when that class cannot be loaded. The lookup runs on every call.
        final Class<?> viewClass;
        try {
            viewClass = Class.forName(STRINGS[1]);
            return !viewClass.isInstance(v);
        } catch (ClassNotFoundException e) {
            ApptimizeLog.warn(TAG, STRINGS[0], e);
            return true;
        }
    }

    // Whether a child view may get a monitor (isUnsupported's result under the name the callers use).
    public boolean isTrackable(final View v) {
        return isUnsupported(v);
    }

    //= Create and index monitors for Android UI views.
    //-------------------------------------------------

    public TrackedNode track(final View v, final Node body,
                             final Integer position) {

        // inspect runs on every call, before the lookup, whether or not a monitor exists yet.
        monitorRegistry.inspect(v);

        // Reuse the monitor already registered for this view, or create
        // and register a new one.
        TrackedNode monitor = this.getMonitor(v);
        if (monitor == null) {
            // AdapterView is tested first, so such a view gets an AdapterViewNode even if it would
            // also pass the later group or registry tests.
            if (v instanceof AdapterView<?>) {
                monitor = new AdapterViewNode((AdapterView)
                        v, body, position, this);
                // The watcher is attached only when the monitor is created, so reusing a monitor
                // never attaches a second watch.
                this.adapterWatcher.watch(
                        (AdapterView) v,
                        (AdapterViewNode) monitor);
            } else if (GroupDetector.isGroup(v)) {
                monitor = new GroupViewMonitor((ViewGroup) v, body, position, this);
            } else if (ViewMonitorRegistry.matches(v)) {
                monitor = new ViewGroupMonitor(v, body, position, this);
            } else {
                monitor = new ViewNode(v, body, position, this);
            }
            // Registered before activate(), so getMonitor already finds it while activation runs.
            this.registerMonitor(v, monitor);
            monitor.activate();
        } else {
            // The existing monitor keeps its identity; only its body and position are replaced.
            monitor.update(body, position);
        }

        return monitor;
    }

    public TrackedNode trackEditable(View v, Node body, Integer position) {
        TrackedNode monitor = this.getMonitor(v);
        // A missing monitor, or one of another kind (for example one made earlier by track), is
        // replaced by a new AdapterItemMonitor.
        if (monitor == null || !(monitor instanceof AdapterItemMonitor)) {
            if (v instanceof AdapterView || GroupDetector.isGroup(v)) {
                // Adapter and group views are reported as unsupported, yet still get an
                // AdapterItemMonitor.
                sdkContext.getReporter().report(EventType.UNSUPPORTED_EDITABLE_VIEW);
            }
            monitor = new AdapterItemMonitor(v, body, position, this);
            this.registerMonitor(v, monitor);
            monitor.activate();
        } else {
            // The position is passed as null to update and set separately as the item position on
            // the AdapterItemMonitor.
            monitor.update(body, null);
            ((AdapterItemMonitor) monitor).setItemPosition(position);
        }
        return monitor;
    }

    public synchronized void registerMonitor(View v, TrackedNode monitor) {
        this.monitors.put(v, monitor);
    }

    public synchronized TrackedNode getMonitor(View v) {
        return this.monitors.get(v);
    }

    public Registry getRegistry() {
        return this.registry;
    }

    public ActivityTaskRunner getTaskRunner() {
        return this.taskRunner;
    }

    public ActionPerformer getActionPerformer() {
        return this.actionPerformer;
    }

    public ViewMonitorRegistry getMonitorRegistry() {
        return this.monitorRegistry;
    }

}
