/*
 * Builds and owns one SDK instance's environment: the application context, a config, five named
 * SdkThread instances, four Diagnostics channels, a Scheduler, a TimerProvider, and the user-id
 * and session helpers. Every member except the preview client and the multi-process client is
 * created once, in the field initialisers or the constructor, and never replaced. Those two are
 * volatile and are set later through their setters. Several getters are aliases for the same
 * object, so callers that use different names share one instance. shutdown stops the threads and
 * leaves everything else in place.
 */
package com.apptimize;

import android.content.Context;

// The per-SDK environment: context, config, the SDK threads, report channels, timers and shared services.
public final class ApptimizeRuntime {
    // Opaque switch read and flipped by ApptimizeCore; it does not change the runtime.
    static boolean toggle;

    private final Context context;
    private final ApptimizeConfig config = new ApptimizeConfig();
    private final SdkThread dispatcher = new SdkThread("apptimize-dispatcher");
    private final SdkThread worker = new SdkThread("apptimize-worker");
    private final SdkThread handler = new SdkThread("apptimize-handler");
    private final SdkThread guard = new SdkThread("apptimize-guard");
    private final SdkThread messageBus = new SdkThread("apptimize-bus");
    private final Diagnostics errorReporter = new Diagnostics("ApptimizeErrors");
    private final Diagnostics monitor = new Diagnostics("ApptimizeMonitor");
    private final Diagnostics eventReporter = new Diagnostics("ApptimizeEvents");
    private final Diagnostics eventBus = new Diagnostics("ApptimizeBus");
    private final Scheduler scheduler = new Scheduler();
    private final TimerProvider timerProvider = new TimerProvider();
    private final UserIdProvider userIdProvider;
    private final SessionCounter sessionCounter;
    /**
     * Volatile, so a value set on one thread is visible to readers on another without a lock.
     */
    private volatile PreviewClient previewClient;
    // The multi-process client (ServiceBridge); null in single-process mode.
    private volatile BaseClient client;

    public ApptimizeRuntime(Context context) {
        // Prefers the application context so a runtime that lives as long as the SDK does not keep
        // a short-lived context. It falls back to the given context when getApplicationContext
        // returns null, and both helpers below are built from the chosen context.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.userIdProvider = new UserIdProvider(this.context);
        this.sessionCounter = new SessionCounter(this.context);
    }

    public Context getContext() {
        return context;
    }

    public ApptimizeConfig getConfig() {
        return config;
    }

    SdkThread getDispatcher() {
        return dispatcher;
    }

    SdkThread getWorker() {
        return worker;
    }

    SdkThread getHandler() {
        return handler;
    }

    SdkThread getGuard() {
        return guard;
    }

    SdkThread getMessageBus() {
        return messageBus;
    }

    Diagnostics getErrorReporter() {
        return errorReporter;
    }

    Diagnostics getMonitor() {
        return monitor;
    }

    // Reports of SDK events (stored config, cached state, certificates, sequence gaps, views) share one channel.
    Diagnostics getEventReporter() {
        return eventReporter;
    }

    Diagnostics getEventSink() {
        return eventReporter;
    }

    Diagnostics getTracker() {
        return eventReporter;
    }

    Diagnostics getReporter() {
        return eventReporter;
    }

    Diagnostics getEventBus() {
        return eventBus;
    }

    Scheduler getScheduler() {
        return scheduler;
    }

    TimerProvider getTimerProvider() {
        return timerProvider;
    }

    /**
     * Alias of getTimerProvider: both return the single TimerProvider.
     */
    TimerProvider getTaskScheduler() {
        return timerProvider;
    }

    PreviewClient getPreviewClient() {
        return previewClient;
    }

    void setPreviewClient(PreviewClient previewClient) {
        this.previewClient = previewClient;
    }

    BaseClient getClient() {
        return client;
    }

    void setClient(BaseClient client) {
        this.client = client;
    }

    UserIdProvider getUserIdProvider() {
        return userIdProvider;
    }

    SessionCounter getSessionCounter() {
        return sessionCounter;
    }

    // Stops the SDK threads (Apptimize.disable).
    void shutdown() {
        // Stops the threads in field order, dispatcher first and message bus last; the Diagnostics
        // channels, scheduler, timers and clients are not touched.
        dispatcher.stop();
        worker.stop();
        handler.stop();
        guard.stop();
        messageBus.stop();
    }
}
