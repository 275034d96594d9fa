package com.apptimize;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Looper;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

// Public entry point of the SDK and holder of its global state.
public final class Apptimize {
    public interface OnExperimentRunListener {
        void onExperimentRun(String experimentName, String variantName, boolean firstRun);
    }

    public interface OnExperimentsProcessedListener {
        void onExperimentsProcessed();
    }

    public static final String TAG = "Apptimize";
    static final Object initLock = new Object();
    // Opaque switches read by the files; they stay false.
    static boolean debugFlag;
    static boolean altFlow;

    static ApptimizeRuntime environment;
    static StateCache stateCache;
    static ApptimizeCore core;
    static ApiSettings apiSettings;
    static final String configStoreName = "apptimizeConfig";
    static final UploaderRegistry uploaderRegistry = new UploaderRegistry();
    static OnExperimentRunListener experimentRunListener;
    static final List<OnExperimentsProcessedListener> pendingProcessedListeners = new CopyOnWriteArrayList<OnExperimentsProcessedListener>();
    // Attributes and default attributes given before start-up; handed to the experiment manager, then dropped.
    static Map<String, Object> pendingAttributes;
    static Map<String, Object> pendingDefaultAttributes;
    static ConfigLoader configLoader;
    // Counted down once the first configuration is ready.
    static final CountDownLatch configReadyLatch = new CountDownLatch(1);
    static final ForegroundGate foregroundGate = new ForegroundGate();
    static SdkListener listener;
    static ViewInstrumentation viewInstrumentation;
    static Object classNames;
    static ThirdPartyImporter thirdPartyImporter;
    static ApptimizeTracker tracker;
    static ActivityLifecycleTracker lifecycle;

    // Start-up parameters kept by setup() for start().
    private static Context pendingContext;
    private static String pendingAppKey;
    private static ApptimizeOptions pendingOptions;
    private static Properties pendingProperties;
    private static boolean started;
    private static volatile boolean disabled;

    private Apptimize() {
    }

    public static void setup(Context context, String appKey) {
        setup(context, appKey, new ApptimizeOptions(), new Properties());
    }

    public static void setup(Context context, String appKey, ApptimizeOptions options) {
        setup(context, appKey, options, new Properties());
    }

    public static void setup(Context context, String appKey, ApptimizeOptions options, Properties properties) {
        if (context == null || appKey == null) {
            throw new IllegalArgumentException("context and appKey are required");
        }
        Properties props = properties == null ? new Properties() : (Properties) properties.clone();
        ApptimizeCore.validateProperties(props);
        synchronized (initLock) {
            pendingContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            pendingAppKey = appKey;
            pendingOptions = options == null ? new ApptimizeOptions() : options;
            pendingProperties = props;
        }
        start();
    }

    // The core behind the public calls; null until the SDK has started.
    public static ApptimizeCore getCore() {
        return core;
    }

    // The listener told when a test runs; it may be set before setup().
    public static void setOnExperimentRunListener(OnExperimentRunListener listener) {
        synchronized (initLock) {
            experimentRunListener = listener;
            if (core != null) {
                core.addExperimentRunListener(listener);
            }
        }
    }

    // Adds a listener told when a configuration has been processed; it may be added before setup().
    public static void addOnExperimentsProcessedListener(OnExperimentsProcessedListener listener) {
        synchronized (initLock) {
            if (core != null) {
                core.addExperimentsProcessedListener(listener);
            } else {
                pendingProcessedListeners.add(listener);
            }
        }
    }

    // Starts the SDK once with the parameters given to setup(); the initialisation runs off the main thread.
    static void start() {
        final Runnable init;
        synchronized (initLock) {
            if (started || disabled) {
                return;
            }
            if (pendingContext == null) {
                ApptimizeLog.warn(TAG, "Apptimize.setup(context, appKey) has not been called");
                return;
            }
            started = true;
            Context context = pendingContext;
            environment = new ApptimizeRuntime(context);
            Prefs.init(environment);
            boolean debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            stateCache = new StateCache(context, environment, isMainProcess(context), debuggable);
            init = new ApptimizeInitTask(pendingAppKey, context, pendingProperties, pendingOptions,
                    ApptimizeSupport.loadSettings(context));
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Thread thread = new Thread(init, "apptimize-init");
            thread.setDaemon(true);
            thread.start();
        } else {
            init.run();
        }
    }

    private static boolean isMainProcess(Context context) {
        return Build.VERSION.SDK_INT < 28
                || String.valueOf(context.getApplicationInfo().processName).equals(Application.getProcessName());
    }

    // True once disable() has switched the SDK off.
    static boolean isDisabled() {
        return disabled;
    }

    // The service process went away: stop the SDK threads and the file logger.
    static void disable() {
        disabled = true;
        ApptimizeLog.info(TAG, "SDK disabled");
        FileLogger.disable();
        ApptimizeRuntime env = environment;
        if (env != null) {
            env.shutdown();
        }
    }

    // Sends the stored-config and cached-state reports and replays the cached config files.
    static void startServices() {
        StateCache cache = stateCache;
        ApptimizeRuntime env = environment;
        if (cache != null && env != null) {
            cache.sendPendingEvents(env);
            StateCache.replayCachedFiles(env.getContext(), env);
        }
    }

    static void onTrackingEnabled() {
        if (core != null) {
            startServices();
        }
    }

    // Notes a public API call on the runtime monitor.
    static void trackApiCall(ApptimizeOptions options, ApiCall call) {
        ApptimizeRuntime env = environment;
        if (env != null) {
            env.getMonitor().track(call, options);
        }
    }
}
