/*
 * Sets up view editing when constructed: it registers property definitions, builds the monitor
 * factory, hook dispatcher and screenshot capturer, follows activity lifecycle events, and
 * subscribes to experiment data changes. Each data change, and construction itself, runs
 * applyConfiguration, which swaps in the new rules and queues track for the current activity on
 * the task runner. track records the activity's root component and root monitor, and getState,
 * getBindings, toJson and collectPending read those fields. All of these methods synchronize on
 * this instance. Lifecycle listeners hear resumes and starts, and hear onBackground when the last
 * started activity stops.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

// Wires the UI instrumentation (view monitors, fragment hooks, screenshots) and is the root of the monitored view tree.
public class ViewInstrumentation implements Node, ActivityObserver {
    static final String TAG = ViewInstrumentation.class.getSimpleName();

    final ClassLoader classLoader;
    final Object classNames;
    final PreviewClient previewClient;
    final ApptimizeRuntime env;
    final ExperimentManager manager;
    final TaskDispatcher taskDispatcher;
    final ImagePreloader imageLoader;
    /**
     * When true, track skips any activity that ApptimizeSupport does not report as explicitly
     * enabled.
     */
    final boolean explicitEnablingRequired;

    final ActivityTaskRunner taskRunner = new ActivityTaskRunner();
    final Registry registry = new Registry();
    final ViewMonitorFactory factory;
    final HookDispatcher hookDispatcher;
    final ScreenshotCapturer capturer;

    /**
     * rootComponent and rootMonitor are set by track for the latest tracked activity; both stay
     * null until the first successful track, and the readers below check for that.
     */
    private ViewPathStep rootComponent;
    private TrackedNode rootMonitor;
    /**
     * Starts empty, so getState works before any configuration has been applied.
     */
    private RuleSet rules = RuleSet.empty();
    /**
     * Copy-on-write, so the lifecycle callbacks can iterate while addListener runs on another
     * thread.
     */
    private final List<LifecycleListener> lifecycleListeners = new CopyOnWriteArrayList<LifecycleListener>();
    /**
     * Count of activities started but not yet stopped, changed only by the lifecycle callbacks.
     */
    private int startedActivities;

    public ViewInstrumentation(ClassLoader classLoader, Object classNames, PreviewClient previewClient,
                           ApptimizeRuntime env, ExperimentManager manager, TaskDispatcher taskDispatcher,
                           ImagePreloader imageLoader, boolean explicitEnablingRequired) {
        this.classLoader = classLoader;
        this.classNames = classNames;
        this.previewClient = previewClient;
        this.env = env;
        this.manager = manager;
        this.taskDispatcher = taskDispatcher;
        this.imageLoader = imageLoader;
        this.explicitEnablingRequired = explicitEnablingRequired;

        // Registers the property definitions that the factory and ViewInfo later look up through
        // this registry.
        ViewHooks.register(registry);
        LayoutRegistrar.register(registry);
        TextViewGravityProperty.register(registry);
        this.factory = new ViewMonitorFactory(classLoader, registry, taskRunner, new ActionPerformer(), env);
        this.hookDispatcher = new HookDispatcher(classLoader);
        this.capturer = new ScreenshotCapturer(this, previewClient, ExecutorHolder.workerPool);

        // Lifecycle callbacks can only be registered on an Application; if the application context
        // is some other Context, activity events are not followed.
        Context context = env.getContext().getApplicationContext();
        if (context instanceof Application) {
            ((Application) context).registerActivityLifecycleCallbacks(new Callbacks());
        }
        // Every data change reruns applyConfiguration, so the new rules replace the old ones and
        // the current activity is tracked again.
        manager.addDataListener(new MetricsSink() {
            @Override
            public void onDataChanged() {
                applyConfiguration();
            }
        });
        // Applied once at construction as well, for data that was present before the listener was
        // added.
        applyConfiguration();
        // Without a preview client the instance still tracks views; it simply takes no preview
        // commands.
        if (previewClient != null) {
            previewClient.register(this);
            previewClient.setCommandHandler(new PreviewSink(this));
        }
    }

    // The preview link follows the app's activities (PreviewForegroundListener connects it while one is resumed).
    @Override
    public void addListener(LifecycleListener listener) {
        lifecycleListeners.add(listener);
    }

    // Captures the current activity: its view hierarchy and screenshot go to the preview link.
    void capture() {
        new CaptureRequest(capturer, taskRunner).run();
    }

    // Rules for the visual changes; each spec's path starts with the root component.
    public synchronized void setRules(List<ViewPathRule> specs) {
        // The new set is filled completely before it is published; an empty list leaves no rules.
        RuleSet updated = RuleSet.empty();
        updated.addRules(specs);
        this.rules = updated;
    }

    // Takes the visual changes of the applied configuration and re-evaluates the current activity's views.
    void applyConfiguration() {
        setRules(manager.getExperimentsSnapshot());
        // Tracking touches views, so it is queued on the task runner instead of running on the
        // caller's thread.
        taskRunner.enqueue(new ActivityWork() {
            @Override
            public void run(Activity activity) {
                track(activity);
            }
        });
    }

    // Monitors the activity's views (on the UI thread, inside the task runner); only annotated ones when explicit enabling is required.
    synchronized TrackedNode track(Activity activity) {
        // Returning early leaves the previous root component and root monitor in place.
        if (explicitEnablingRequired && !ApptimizeSupport.isExplicitlyEnabled(activity)) {
            return null;
        }
        View decor = activity.getWindow().getDecorView();
        // An empty id and a null index make the root step name only the activity class, which rule
        // paths start with.
        rootComponent = ComponentCache.getComponent(activity.getClass(), "", null);
        // The decor view is the top of the window, so the whole hierarchy is monitored, with this
        // object as the parent node.
        rootMonitor = factory.track(decor, this, null);
        return rootMonitor;
    }

    @Override
    public synchronized RuleSet getState() {
        // Until an activity has been tracked there is nothing to match rules against.
        if (rootComponent == null) {
            return RuleSet.empty();
        }
        // The context passed in carries no view and no stored property values.
        return rules.filterMatches(rootComponent,
                new ViewInfo(registry, null, Collections.<EditableProperty<?, ?, ?>, Object>emptyMap()));
    }

    @Override
    public synchronized List<ViewPathStep> getBindings() {
        return new RootComponentList(this, rootComponent);
    }

    @Override
    public synchronized JSONObject toJson() throws JSONException {
        // Returns an empty object when nothing has been tracked yet.
        return rootMonitor != null ? rootMonitor.toJson() : new JSONObject();
    }

    @Override
    public synchronized void collectPending(boolean force, Set<Node> index) {
        if (rootMonitor != null) {
            rootMonitor.collectPending(force, index);
        }
    }

    // Follows the app's activities: the task runner dispatches on the resumed one.
    private class Callbacks implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityResumed(final Activity activity) {
            // Runs before the submit below, so the runner already knows this activity when the
            // tracking task is handed to it.
            taskRunner.resumeActivity(activity);
            for (LifecycleListener listener : lifecycleListeners) {
                listener.onActivityResumed(activity);
            }
            taskRunner.submit(new Runnable() {
                @Override
                public void run() {
                    track(activity);
                }
            });
        }

        @Override
        public void onActivityPaused(Activity activity) {
            // Tells the runner that this activity is no longer the one to dispatch work on.
            taskRunner.pauseActivity(activity);
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle state) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // Starts are counted so that going to the background is detected only after every
            // started activity has stopped.
            startedActivities++;
            for (LifecycleListener listener : lifecycleListeners) {
                listener.onActivityStarted(activity);
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // When the user moves between activities, the new one starts before the old one stops,
            // so the count stays above zero; reaching zero means the app has left the foreground.
            if (--startedActivities == 0) {
                for (LifecycleListener listener : lifecycleListeners) {
                    listener.onBackground();
                }
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle state) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
