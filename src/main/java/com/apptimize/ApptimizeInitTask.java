/*
 * Builds and wires the SDK's runtime components in one pass. While holding Apptimize.initLock it
 * settles the host, transport, app key and local stores, builds the experiment, upload and config
 * components, and publishes them into static fields of Apptimize. It then starts preview
 * listening, scheduling, services and lifecycle tracking. Values read from configurableProperties
 * take precedence over build defaults and constructor inputs. Each component is built before
 * anything that takes it as an argument. An InitException at any step is logged, and the steps
 * after it are skipped.
 */
package com.apptimize;

import android.content.Context;
import android.util.Log;

import java.security.SecureRandom;
import java.util.Properties;

/**
 * Keeps only the inputs captured at construction; everything else run() reads or writes lives in
 * static fields of Apptimize and BuildFlags.
 */
final class ApptimizeInitTask implements Runnable {
    final Context context;
    final String inputAppKey;
    final ApptimizeOptions options;
    final PairingInfo pairingInfo;
    final Properties configurableProperties;
    /**
     * Message texts used for logging, the posted preview message and the attribute name; run()
     * refers to them by index, so reordering the array changes what each call site uses.
     */
    private static final String[] STRINGS;

    static {
        // Encoded literals, decoded once when the class is loaded
        String[] encoded = new String[]{"", "", "", "", "", "", "", "", "", "", "", ""};
        // Each output index i holds decode(encoded[i]), so indexes line up with the source array.
        STRINGS = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            STRINGS[i] = decode(encoded[i]);
        }
    }

    /**
     * Reverses a per-character XOR whose key repeats every five positions, then interns the result
     * so equal texts share one instance. For example, the character at position 7 uses 7 % 5 = 2
     * and is XORed with 11.
     */
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 15;
                    break;
                case 1:
                    key = 79;
                    break;
                case 2:
                    key = 11;
                    break;
                case 3:
                    key = 124;
                    break;
                default:
                    key = 22;
                    break;
            }
            // char ^ int yields an int, so the cast is needed to store the result back as a char.
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * References are stored as given; no argument is checked here.
     */
    ApptimizeInitTask(final String appKey, final Context context,final Properties configurableProperties, final ApptimizeOptions options, final PairingInfo pairingInfo) {
        this.inputAppKey = appKey;
        this.context = context;
        this.configurableProperties = configurableProperties;
        this.options = options;
        this.pairingInfo = pairingInfo;
    }

    @Override
    public void run() {
        // Read once, so every branch below sees the same value for the whole pass.
        boolean debugFlag = Apptimize.debugFlag;
        try {
            // Every static field assigned below is written while this lock is held.
            synchronized (Apptimize.initLock) {
                ApptimizeLog.info(Apptimize.TAG, STRINGS[3] + inputAppKey + STRINGS[5]);

                // Obtained before any component exists, but schedule() is called only near the
                // end, after the preview client starts listening.
                ScheduledTask scheduler = StartupTaskFactory.current();

                final String installId = ApptimizeSupport.getInstallId(context, Apptimize.environment);

                // Host precedence: the STRINGS[11] default, then BuildFlags.defaultHost when
                // non-null, then the environment value from configurableProperties when non-null;
                // with all three set, the property value wins.
                String sdkHost = STRINGS[11];
                if (BuildFlags.defaultHost != null) {
                    sdkHost = BuildFlags.defaultHost;
                }
                final String hostOverride = ApptimizeCore.getEnvironment(configurableProperties);
                if (hostOverride != null) {
                    sdkHost = hostOverride;
                }

                // The property value wins when present; otherwise the build default applies.
                Boolean debugMode = ApptimizeCore.getDebugMode(configurableProperties);
                if (debugMode == null) {
                    debugMode = BuildFlags.defaultDebug;
                }

                HttpTransport transport;
                // In debug mode the proxy host is loaded from BuildFlags the first time it is
                // needed and passed to the transport.
                if (debugMode) {
                    if (BuildFlags.proxyHost == null) {
                        BuildFlags.load();
                    }
                    transport = new HttpTransport(BuildFlags.proxyHost);
                    if (debugFlag) {
                        transport = new HttpTransport();
                    }
                } else {
                    transport = new HttpTransport();
                }

                // Same precedence as the host: an app id from the properties replaces the key
                // given to the constructor.
                String appKey = ApptimizeCore.getAppId(configurableProperties);
                if (appKey == null) {
                    appKey = inputAppKey;
                }

                // Both stores run on the shared worker pool. primaryStore backs most components
                // below, while secondaryStore goes only to ExperimentManager and ApptimizeCore.
                LocalStore primaryStore = DatabaseHelper.create(context, StoreNames.primary, ExecutorHolder.workerPool);
                LocalStore secondaryStore = DatabaseHelper.create(context, StoreNames.secondary, ExecutorHolder.workerPool);
                Apptimize.apiSettings = new ApiSettings(context, Apptimize.configStoreName, Apptimize.environment);

                DeviceInfo deviceInfo = new DeviceInfo(ApptimizeSupport.getDeviceModelName(), ApptimizeSupport.getSdkVersion());
                ApiClient apiClient = new ApiClient(transport, new SecureRandom(), deviceInfo, appKey, Apptimize.environment, Apptimize.apiSettings);

                // Requires that the build is not disabled and developer mode is not disabled, plus
                // any one of: cache enabled, a valid signature, or a verified config key. Because
                // || short-circuits, verifyConfigKey, which uses apiClient, runs only when the
                // first two of those checks fail.
                final boolean enableForProduction = (!BuildFlags.disabled) && (!this.options.isDeveloperModeDisabled()) && (
                        ApptimizeCore.isCacheEnabled(configurableProperties) || ApptimizeSupport.isSignatureValid(context, Apptimize.environment)
                        || ApptimizeSupport.verifyConfigKey(context, appKey, pairingInfo, apiClient, Apptimize.environment));

                // When another process has an activity and multiprocess mode is off, a warning is
                // logged and MULTIPROCESS_NOT_USED is posted. With multiprocess mode on, only an
                // info line is logged, plus the warning path when debugFlag is set.
                if (ApptimizeSupport.hasActivityInOtherProcess(context)) {
                    if (options.isMultiprocessModeEnabled()) {
                        ApptimizeLog.info(Apptimize.TAG, STRINGS[2]);
                        if (debugFlag) {
                            ApptimizeLog.warning(Apptimize.TAG, STRINGS[10]);
                            Apptimize.environment.getEventBus().post(EventKeys.MULTIPROCESS_NOT_USED);
                            ApptimizeLog.debug(Apptimize.TAG, STRINGS[1]);
                        }
                    } else {
                        ApptimizeLog.warning(Apptimize.TAG, STRINGS[10]);
                        Apptimize.environment.getEventBus().post(EventKeys.MULTIPROCESS_NOT_USED);
                    }
                } else if (options.isMultiprocessModeEnabled()) {
                    ApptimizeLog.debug(Apptimize.TAG, STRINGS[1]);
                }
                // In multiprocess mode the environment's client becomes a ServiceBridge and is
                // bound right away, before the stores below are built.
                if (options.isMultiprocessModeEnabled()) {
                    Apptimize.environment.setClient(new ServiceBridge(AppState.getInstance(), context, new BridgeEventReporter()));
                    Apptimize.environment.getClient().bind();
                }

                final ApptimizeStore apptimizeStore = new ApptimizeStore(primaryStore, Apptimize.environment);
                final AttributeStore attributeStore = new AttributeStore(primaryStore, Apptimize.environment);
                final SessionStore sessionStore = new SessionStore(primaryStore, Apptimize.environment);
                final EventUploader eventUploader = new EventUploader(primaryStore, attributeStore, sessionStore, Apptimize.uploaderRegistry, Apptimize.environment, PendingEventQueue.resolve(primaryStore, Apptimize.environment, ExecutorHolder.scheduler), new TaskExecutor(Apptimize.environment.getGuard()::post));
                // reset() runs immediately after construction; signalReady() is called only at the
                // end of run(), after services and imports have started.
                eventUploader.reset();
                final MetricsCollector metricsCollector = new MetricsCollector(primaryStore, Apptimize.environment);
                final ClientStateStore clientStateStore = new ClientStateStore(primaryStore, Apptimize.environment, false);
                final PersistentFeatureFlagStore featureFlagStore = new PersistentFeatureFlagStore(primaryStore, Apptimize.environment);
                final TaskDispatcher taskRunner = new TaskDispatcher();
                final ImagePreloader imagePreloader = new ImagePreloader(context, taskRunner, ExecutorHolder.workerPool, Apptimize.apiSettings, Apptimize.environment);
                final ExperimentResolver experimentResolver = new ExperimentResolver(primaryStore, Apptimize.environment, apiClient, taskRunner, ExecutorHolder.workerPool);
                // By default the image preloader receives configs. When Apptimize is disabled a
                // no-op sink is used instead, unless debugFlag is set.
                ConfigSink sink = imagePreloader;
                if (Apptimize.isDisabled()) {
                    sink = new NoOpConfigSink();
                    if (debugFlag) {
                        sink = imagePreloader;
                    }
                }
                ClientIdentity clientIdentity = new ClientIdentity(Apptimize.environment, ApptimizeCore.getProxyHost(configurableProperties));
                ResultsUploader resultsUploader = new ResultsUploader(appKey, installId, apiClient, clientIdentity, configurableProperties, Apptimize.environment);
                ExperimentManager experimentManager = new ExperimentManager(clientStateStore, eventUploader, sessionStore, apptimizeStore, attributeStore, featureFlagStore, experimentResolver, metricsCollector, Apptimize.experimentRunListener, Apptimize.pendingProcessedListeners, ProcessInfo.resolve(context, Apptimize.environment), appKey, installId, Apptimize.pendingAttributes, Apptimize.pendingDefaultAttributes, primaryStore, secondaryStore, sink, resultsUploader, context.getApplicationContext(), Apptimize.environment, clientIdentity, this.options.isExplicitEnablingRequired(), this.options.isThirdPartyEventExportingEnabled());
                // Cleared only after the reference has been passed to ExperimentManager on the
                // line above.
                Apptimize.pendingAttributes = null;

                // Posted on the bus before ConfigLoader.create receives the same manager.
                Apptimize.environment.getEventBus().post(experimentManager);

                Apptimize.configLoader = ConfigLoader.create(apiClient, experimentManager, configurableProperties, Apptimize.configReadyLatch, Apptimize.stateCache, Apptimize.foregroundGate, clientIdentity, Apptimize.environment, enableForProduction);

                PreviewClient previewClient;
                // previewClient is non-null only when production enabling passed and debugFlag is
                // unset; every later use of it checks for null.
                if (enableForProduction) {
                    final String deviceName = ApptimizeSupport.getDeviceName(options, installId);
                    final String deviceNameLog = String.format(
                            STRINGS[9], deviceName);
                    ApptimizeLog.info(Apptimize.TAG, deviceNameLog);
                    ApptimizeLog.verbose(Apptimize.TAG, STRINGS[7] + sdkHost);

                    FileLogger.setup(Apptimize.environment, context);
                    final SocketFactory socketFactory = new SocketFactory(this);
                    final SocketConnection socketConnection = new SocketConnection(sdkHost, socketFactory, Apptimize.environment);
                    previewClient = new PreviewClient(appKey, installId, deviceName, socketConnection, experimentManager, Apptimize.configLoader, Apptimize.environment, Apptimize.apiSettings.isSuspended());
                    // Sent when another process has an activity and multiprocess mode is off, the
                    // same condition that logged the warning earlier.
                    if (ApptimizeSupport.hasActivityInOtherProcess(context) && !options.isMultiprocessModeEnabled()) {
                        previewClient.sendMessage(STRINGS[4]);
                    }
                    if (debugFlag) {
                        ApptimizeLog.info(Apptimize.TAG, STRINGS[0]);
                        previewClient = null;
                    }
                } else {
                    ApptimizeLog.info(Apptimize.TAG, STRINGS[0]);
                    previewClient = null;
                }

                // Built after previewClient is settled, so it receives null when preview is off.
                Apptimize.core = new ApptimizeCore(experimentManager, previewClient, Apptimize.environment, context, appKey, primaryStore, secondaryStore, options, configurableProperties);
                // The listener handles preview commands only when a preview client exists, but it
                // is always added for participation events.
                if (Apptimize.listener != null) {
                    if (previewClient != null) {
                        previewClient.setCommandHandler(Apptimize.listener);
                    }
                    experimentManager.addParticipationListener(Apptimize.listener);
                }
                Apptimize.viewInstrumentation = new ViewInstrumentation(context.getClassLoader(), Apptimize.classNames, previewClient, Apptimize.environment, experimentManager, taskRunner, imagePreloader, options.isExplicitEnablingRequired());
                // Listening starts only after ApptimizeCore and ViewInstrumentation have both been
                // assigned.
                if (previewClient != null) {
                    previewClient.startListening();
                }
                scheduler.schedule();

                // Services start only when the cached state has tracking enabled.
                if (Apptimize.stateCache.getTrackingEnabled()) {
                    Apptimize.startServices();
                }

                // The importer is always created; importing from the state cache happens only when
                // the option enables it.
                Apptimize.thirdPartyImporter = ThirdPartyImporter.create(context, Apptimize.core);
                if (options.isThirdPartyEventImportingEnabled()) {
                    Apptimize.thirdPartyImporter.importFrom(Apptimize.stateCache);
                }

                eventUploader.signalReady();
                // Records the effective appKey, after property override, under the INITIALIZED
                // namespace.
                experimentManager.setAttributeWith(AttributeNamespace.INITIALIZED, STRINGS[8], appKey);
                // The tracker and lifecycle tracker are created last, and the lifecycle tracker is
                // registered with the manager.
                Apptimize.tracker = new ApptimizeTracker(Apptimize.environment, Apptimize.foregroundGate);
                Apptimize.lifecycle = new ActivityLifecycleTracker(Apptimize.tracker, Apptimize.environment, Apptimize.stateCache);
                experimentManager.registerCallback(Apptimize.lifecycle);
            }
        } catch (InitException e) {
            // Only InitException is caught and logged with its stack trace; any other exception
            // leaves run(), and the synchronized block releases the lock either way.
            Log.e(Apptimize.TAG, STRINGS[6], e);
        }
    }
}
